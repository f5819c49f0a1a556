/*
 * Reads a report's data from the cube by resolving each asked member to the members the cube may
 * store it under, querying OlapServer once with those, and mapping every returned cell back onto
 * each asked member that resolves to it. Entity and currency are not sent as filters, since their
 * stored member depends on the cell's process or org; they are matched per returned cell instead.
 * Resolver holds the period supplier and caches org lookups and EC/PC translations for one call,
 * and result keys follow the order of the select dimensions.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.OlapServer;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 报表取数：过滤成员按保存时的规则解析为多维中存放的成员（EC/PC按组织转为实际币种，关系过程下组织为"上级_下级"，
 * 实际过程，当前年、上年、当前期间、上期按期间提供者），结果以所查询的成员编码按选择维度的顺序用"|"连接为键，
 * 与FillDataUtils.combineKeyForDC一致。
 */
public final class DCQueryHelper {

    private static final String ENTITY = DimTypesEnum.ENTITY.getNumber();

    private static final String CURRENCY = DimTypesEnum.CURRENCY.getNumber();

    private static final String PROCESS = DimTypesEnum.PROCESS.getNumber();

    private DCQueryHelper() {
    }

    /**
     * 几个查询成员对应同一个存放成员时，每个查询成员的键都得到该值。特殊变量的单元格以其所指的成员为键，
     * 因此特殊变量所指的成员也作为查询成员。返回可修改的Map。
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeNumber, long mainOrgId,
            IRelaMembSupplier<String, String> periodSupplier) {
        // entityInDims decides whether EC and PC resolve by each cell's org or by mainOrgId.
        Resolver resolver = new Resolver(cubeNumber, mainOrgId, periodSupplier, queryInfo.getDims().contains(ENTITY));
        Map<String, Set<String>> asked = new LinkedHashMap<>(16);
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            // With current year FY2026, a Year filter of CurrentYear records both CurrentYear and
            // FY2026 under Year.
            Set<String> values = asked.computeIfAbsent(item.getName(), k -> new LinkedHashSet<>());
            for (String value : item.getValues()) {
                values.add(value);
                String special = resolver.special(item.getName(), value);
                if (special != null) {
                    values.add(special);
                }
            }
        }
        // 选择维度之外再取过滤维度，以便逐个值判断组织、币种、过程
        List<String> dims = new ArrayList<>(queryInfo.getDims());
        asked.keySet().stream().filter(d -> !dims.contains(d)).forEach(dims::add);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
        asked.forEach((dim, values) -> {
            // Entity and Currency stay unfiltered and return all their members; the per-cell
            // matching below drops the cells no asked value resolves to.
            if (!ENTITY.equals(dim) && !CURRENCY.equals(dim)) {
                Set<String> stored = new HashSet<>(16);
                // These dimensions resolve without a cell, so an empty map is enough; a process
                // filter gets both its number and its real process.
                values.forEach(v -> stored.addAll(resolver.resolve(dim, v, Collections.emptyMap())));
                select.addFilter(dim, stored.toArray(new String[0]));
            }
        });
        // With the source measure queried, colliding keys keep the first value instead of being
        // summed.
        boolean isSource = queryInfo.getMeasures().contains(FacTabFieldDefEnum.FIELD_SOURCE.getField());
        Map<String, Object> result = new HashMap<>(16);
        for (Map.Entry<List<String>, Object[]> entry : OlapServer.select(cubeNumber, select).entrySet()) {
            // Only the first measure is kept; a cell with no measures gets null and is skipped
            // below.
            Object value = entry.getValue().length == 0 ? null : entry.getValue()[0];
            Map<String, String> cell = new HashMap<>(16);
            for (int i = 0; i < dims.size(); i++) {
                cell.put(dims.get(i), entry.getKey().get(i));
            }
            List<List<String>> keyParts = new ArrayList<>(dims.size());
            for (String dim : dims) {
                List<String> hits = new ArrayList<>(2);
                // A dimension that is selected but not filtered keys the cell by its own member.
                if (asked.get(dim) == null) {
                    hits.add(cell.get(dim));
                } else {
                    for (String number : asked.get(dim)) {
                        // Every asked number resolving to this cell's member is a hit: asked EC
                        // translated to USD and asked USD both hit a USD cell.
                        if (resolver.resolve(dim, number, cell).contains(cell.get(dim))) {
                            hits.add(number);
                        }
                    }
                }
                // No hit means the cell lies outside the asked values of this dimension, typically
                // an unfiltered entity or currency, so the cell is dropped.
                if (hits.isEmpty()) {
                    keyParts = null;
                    break;
                }
                // Filter-only dimensions must match but add nothing to the key.
                if (queryInfo.getDims().contains(dim)) {
                    keyParts.add(hits);
                }
            }
            if (keyParts == null || value == null) {
                continue;
            }
            // Each combination of hits gets the value: hits [SubA] and [CurrentYear, FY2026] give
            // SubA|CurrentYear and SubA|FY2026.
            for (List<String> key : Lists.cartesianProduct(keyParts)) {
                // Several cells can land on one key, such as a process and its real process;
                // BigDecimal values are then summed unless the source is queried, other values
                // keep the first.
                result.merge(String.join("|", key), value, (a, b) -> !isSource && a instanceof BigDecimal
                        && b instanceof BigDecimal ? ((BigDecimal) a).add((BigDecimal) b) : a);
            }
        }
        return result;
    }

    /**
     * 查询成员 -> 多维中可能存放的成员
     */
    private static final class Resolver {

        private final String cube;

        private final long mainOrgId;

        private final IRelaMembSupplier<String, String> periodSupplier;

        private final boolean entityInDims;

        /**
         * Keyed by org number; containsKey lets a missing org, stored as null, be looked up only
         * once.
         */
        private final Map<String, IDNumberTreeNode> orgs = new HashMap<>(8);

        /**
         * Keyed by org id and EC or PC, as orgId|EC; a null translation is cached too.
         */
        private final Map<String, String> currencies = new HashMap<>(8);

        Resolver(String cube, long mainOrgId, IRelaMembSupplier<String, String> periodSupplier, boolean entityInDims) {
            this.cube = cube;
            this.mainOrgId = mainOrgId;
            this.periodSupplier = periodSupplier;
            this.entityInDims = entityInDims;
        }

        /**
         * 年、期间的特殊变量所指的成员，不是特殊变量或无法解析时为null
         */
        String special(String dim, String number) {
            // Without a period supplier no special variable resolves and every value stands for
            // itself.
            if (periodSupplier == null) {
                return null;
            }
            String year = periodSupplier.getCurrentYear();
            String period = periodSupplier.getCurrentPeriod();
            if (PresetConstant.FY_DIM.equals(dim)) {
                if ("CurrentYear".equals(number)) {
                    return year;
                }
                // LastYear gives null when PeriodUtils finds no earlier year.
                return "LastYear".equals(number) ? PeriodUtils.getLastYear(cube, year).orElse(null) : null;
            }
            if (PresetConstant.PERIOD_DIM.equals(dim)) {
                if ("CurrentPeriod".equals(number)) {
                    return period;
                }
                // LastPeriod is worked out from the current scenario, period and year.
                return "LastPeriod".equals(number) ? PeriodUtils.trans2SpecificPeriodForReport(cube,
                        periodSupplier.getCurrentScenario(), period, year, "LastPeriod").p2 : null;
            }
            return null;
        }

        /**
         * cell为该值在多维中的各维成员：组织按其过程、币种按其组织（组织不在选择维度时按主组织）解析
         */
        Set<String> resolve(String dim, String number, Map<String, String> cell) {
            Set<String> stored = new HashSet<>(4);
            if (ENTITY.equals(dim)) {
                IDNumberTreeNode org = org(number);
                stored.add(org == null ? number : org.getNumber());
                // Under a relation process the cube also stores the org as parent_child, e.g. SubA
                // under Group as Group_SubA; a root org keeps its own number.
                if (org != null && OrgRelaProcessMembPool.isRelaProcess(cell.get(PROCESS))) {
                    stored.add(org.getParent() == null ? org.getNumber()
                            : org.getParent().getNumber() + "_" + org.getNumber());
                }
            } else if (CURRENCY.equals(dim) && (CurrencyEnum.EC.getNumber().equals(number)
                    || CurrencyEnum.PC.getNumber().equals(number))) {
                // The cell's org decides only when Entity is a select dimension; otherwise the
                // main org translates EC or PC.
                IDNumberTreeNode org = entityInDims && cell.get(ENTITY) != null ? org(cell.get(ENTITY)) : null;
                long orgId = org == null ? mainOrgId : org.getId();
                String key = orgId + "|" + number;
                if (!currencies.containsKey(key)) {
                    currencies.put(key, TransMemberUtil.transOrgAndCurbyOrgId(cube, orgId, cell.get(PROCESS),
                            number, 0L, 0L).p2);
                }
                // A null translation adds nothing, so no cell matches that EC or PC.
                if (currencies.get(key) != null) {
                    stored.add(currencies.get(key));
                }
            } else if (PROCESS.equals(dim)) {
                // A cell matches whether it stores the process number itself or its real process.
                stored.add(number);
                stored.add(ProcessUtils.getRealProcess(number));
            } else {
                // Any other currency lands here and stands for itself, as does any member that is
                // not a special variable.
                String special = special(dim, number);
                stored.add(special == null ? number : special);
            }
            return stored;
        }

        private IDNumberTreeNode org(String number) {
            if (!orgs.containsKey(number)) {
                // A number with no entity member caches null, and resolve then uses the number
                // itself.
                orgs.put(number, MemberReader.findEntityMemberByNum(cube, number));
            }
            return orgs.get(number);
        }
    }
}
