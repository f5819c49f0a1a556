/*
 * Helpers that match spreadsheet cells against data rows and build string keys from the dimension
 * members stored on a cell. Matching looks up each member's table column through DimTableDef and
 * compares the row's value with the member number. Most key builders join member numbers with "|".
 * Variants swap EC and PC currencies for an organization's virtual currencies, append an entity's
 * transaction currency, include assist dimensions, or use original numbers for DC keys.
 * getVirtualCurr builds the two-member list that combineMemberKey(Cell, List) uses for its
 * currency swap.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.VirtualCurrencyUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.model.schema.DimTableDef;

/**
 * @description: 填充数据操作
 */

public class FillDataUtils {

    /**
     *     是否有满足的维度
     */
    public static boolean matched(Cell cell, Row row) {
        // Uses the members stored in the cell's user object.
        return matched(cell.getMemberFromUserObject(), row);
    }

    /**
     *     是否有满足的维度
     */
    public static boolean matched(List<IDimMember> members, Row row) {

        // Every member must match; an empty member list matches any row, and a null entry is
        // skipped. A column missing from the row fails the match.
        return members.stream().allMatch(member -> {
            if (member == null) {
                return true;
            }
            // The dimension's unique code is resolved to the table column name that holds that
            // dimension's number in the row.
            String memkey = DimTableDef.searchByCode(member.getDimension().getUqCode()).getTblColName();
            // 当前实体确定一列
            return row.constainColName(memkey) && row.getColValue(memkey).equals(member.getNumber());
        });

    }

    /**
     *
     *     组合键，币种维的EC、PC替换为对应的虚拟币种
     *
     * @param cell
     * @param virtualCurr
     * @return java.lang.String
     **/
    public static String combineMemberKey(Cell cell, List<DimMember> virtualCurr) {
        List<String> key = new ArrayList<>();
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        // A null member list yields an empty key.
        if (memberFromUserObject != null) {
            for (IDimMember m : memberFromUserObject) {
                if (m != null) {
                    // The swap happens only when exactly two virtual currencies are supplied and
                    // the member belongs to the Currency dimension. EC becomes the first virtual
                    // currency and PC the second, and any other currency member is kept. Example:
                    // members E1, EC, A1 with virtual currencies V1, V2 give "E1|V1|A1".
                    if (virtualCurr != null && virtualCurr.size() == 2
                            && SysDimensionEnum.Currency.getNumber().equals(m.getDimension().getNumber())) {
                        if (StringUtil.equals(CurrencyEnum.EC.getNumber(), m.getNumber())) {
                            m = virtualCurr.get(0);
                        } else if (StringUtil.equals(CurrencyEnum.PC.getNumber(), m.getNumber())) {
                            m = virtualCurr.get(1);
                        }
                    }
                    key.add(m.getNumber());
                }
            }
        }

        return String.join("|", key);
    }

    /**
     *
     *     组合键
     *
     * @param cell
     * @return java.lang.String
     **/
    public static String combineOrgEcKey(Cell cell, IRelaMembSupplier<String, String> orgTranEcSupplier) {

        // 获取当前单元格的Key
        // Member = 当前行的实体交易本位币
        StringBuilder sb = new StringBuilder();
        // The currency code stays empty when the cell has no Entity member. Numbers are
        // concatenated with no separator, so members "A","B" and a single member "AB" produce the
        // same key.
        String currencyCode = "";
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                sb.append(m.getNumber());

                // 获取实体交易本位币
                if (SysDimensionEnum.Entity.getNumber().equals(m.getDimension().getNumber())) {
                    // If several Entity members are present, the last one's transaction currency
                    // is the one appended.
                    currencyCode = orgTranEcSupplier.access(m.getNumber());
                }
            }
        }

        // 将实体的交易本位币跟在最后
        sb.append(currencyCode);

        return sb.toString();
    }

    /**
     *
     *     组合键
     *
     * @param cell
     * @return java.lang.String
     **/
    public static String combineKey(Cell cell) {
        List<String> key = new ArrayList<>();

        // Unlike combineMemberKey(Cell), this key also includes the assist-dimension members.
        for (IDimMember m : cell.getMemberFromUserObjectWithAssistDim()) {
            if (m != null) {
                key.add(m.getNumber());
            }
        }

        return String.join("|", key);
    }

    /**
     *
     *     获取组织的虚拟币种
     *
     * @param orgid
     * @return
     */
    public static List<DimMember> getVirtualCurr(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>(10);
        // A null orgid gives an empty list, which combineMemberKey treats as no currency swap.
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            Dimension currency = new Dimension(ResManager.loadKDString("币种", "FillDataUtils_0", "fi-bcm-report", new Object[0]),
                    SysDimensionEnum.Currency.getNumber(), "");
            // The first two virtual-currency records are read in order, so the result matches the
            // EC-then-PC order that combineMemberKey expects. Fewer than two records make get
            // throw.
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"),
                    virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"),
                    virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }


    /**
     * Resolved once per instance and used only by getVirtualCurr_EXP, which otherwise repeats
     * getVirtualCurr as an instance method.
     */
    String cyDimName = ResManager.loadKDString("币种", "FillDataUtils_0", "fi-bcm-report", new Object[0]);

    /**
     *
     *     获取组织的虚拟币种
     *
     * @param orgid
     * @return
     */
    public List<DimMember> getVirtualCurr_EXP(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>(10);
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            Dimension currency = new Dimension(cyDimName, SysDimensionEnum.Currency.getNumber(), "");
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"), virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"), virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }

    /**
     *     组合键
     *
     * @param cell
     * @return java.lang.String
     **/
    public static String combineMemberKey(Cell cell) {
        List<String> key = new ArrayList<>();

        // Unlike the two-argument overload, a null member list here is not guarded against.
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                key.add(m.getNumber());
            }
        }

        return String.join("|", key);
    }

    public static String combineKeyForDC(Cell cell) {
        List<String> key = new ArrayList<>();
        // periodIsRC is true when any member belongs to the period dimension, and it decides
        // whether a fiscal-year member may keep its LastYear original number.
        boolean periodIsRC = cell.getMemberFromUserObject().stream()
                .anyMatch(e -> e != null && PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()));

        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                key.add(getNumberForDCTrain(m, periodIsRC));
            }
        }

        return String.join("|", key);
    }

    /**
     * Checks run in order: a currency member with an original number returns that original number,
     * and an entity member with a parent-son number returns that number. A fiscal-year member
     * whose original number is LastYear returns LastYear only when the cell has no period member.
     * Every other case uses the member's own number. The casts assume currency and fiscal-year
     * members are DimMember instances.
     */
    public static String getNumberForDCTrain(IDimMember m, boolean periodIsRC) {
        if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber())
                && ((DimMember) m).getOriNumber() != null) {
            return ((DimMember) m).getOriNumber();
        } else if (m.getPar_SonNum() != null && DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
            return m.getPar_SonNum();
        } else if (!periodIsRC && PresetConstant.FY_DIM.equals(m.getDimension().getNumber())) {
            String oriNum = ((DimMember) m).getOriNumber();
            if ("LastYear".equals(oriNum)) {
                return oriNum;
            }
        }
        return m.getNumber();
    }
}
