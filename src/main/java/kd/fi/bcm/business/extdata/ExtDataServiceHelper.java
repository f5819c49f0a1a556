/*
 * Reads, writes and deletes extension data rows as described by EdQueryComInfo and EDSaveComInfo.
 * Reads go through queryDataset, then fillRows. queryDataset selects the chosen dimensions and
 * each extension column's storage field, maps values back to column numbers, drops all-zero rows,
 * applies top-N and then the sort, and fillRows wraps each row as an EDRow. saveData writes added
 * rows as new records and rewrites updates over a copy of the stored record, with writeRow
 * performing every save. Every read, update and delete is limited by the same scope filter.
 */
package kd.fi.bcm.business.extdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 拓展数据的查询、保存及删除。拓展数据行存于实体bcm_extenddata：id、模型model、拓展模型编码extmodel、以维度编码为字段名的
 * 固定维度及浮动维度成员编码、上级组织parentorg（关系过程的数据按它区分），拓展列的值存于各字段的存储字段。
 */
public final class ExtDataServiceHelper {

    public static final String ENTITY = "bcm_extenddata";

    /**
     * 拓展数据锁定：model、extmodel及Entity、Scenario、Year、Period
     */
    public static final String LOCK_ENTITY = "bcm_extdatalock";

    /**
     * Only these four fixed dimensions are matched against lock records. Currency, process and
     * audit trail are ignored, so a lock covers all of their members.
     */
    private static final String[] LOCK_DIMS = { DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber() };

    private ExtDataServiceHelper() {
    }

    /**
     * 查询拓展数据，字段为id、所选维度、所选拓展列；按零值、前N及排序设置处理，需要合计时把合计列的合计放回info
     */
    public static DataSet queryDataset(EdQueryComInfo info) {
        Map<String, FieldEntry> fields = info.getFields();
        List<String> names = new ArrayList<>(16);
        names.add("id");
        names.addAll(Arrays.asList(info.getDimselects()));
        // extStart is the index of the first extension column. For dims [Entity, Account] and ext
        // [amt, memo], names becomes [id, Entity, Account, amt, memo] and extStart is 3. Earlier
        // columns are read by name; later ones are read through their field's storage field.
        int extStart = names.size();
        names.addAll(Arrays.asList(info.getExtselects()));
        // The set removes duplicate selects. An extension column with no field definition is never
        // selected and reads as null.
        Set<String> selects = new LinkedHashSet<>(names.subList(0, extStart));
        for (String col : info.getExtselects()) {
            if (fields.containsKey(col)) {
                selects.add(fields.get(col).getStorageField());
            }
        }
        List<Object[]> rows = new ArrayList<>(16);
        QFilter[] filters = scope(info.getModelId(), info.getDatamodel(), info.getDimFilter(), info.getParentOrg());
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, String.join(",", selects), filters)) {
            Object[] row = new Object[names.size()];
            row[0] = dy.getLong("id");
            for (int i = 1; i < row.length; i++) {
                FieldEntry field = fields.get(names.get(i));
                // Dimension columns are read directly; an extension column is read by its storage
                // field, or gives null when undefined.
                Object v = i < extStart ? dy.get(names.get(i)) : field == null ? null : dy.get(field.getStorageField());
                // 零值不显示的列显示为空
                row[i] = info.getFilterZeroFields().contains(names.get(i)) && isZero(v) ? null : v;
            }
            // Only extension columns decide whether a row is empty. For example, [7, SubA,
            // Revenue, 0, ""] is dropped unless showWholeRowZero is set.
            if (info.isShowWholeRowZero() || !isZeroRow(row, extStart)) {
                rows.add(row);
            }
        }
        // Sorting and top-N run before summing, so the sums cover only the rows that are kept.
        sortAndTop(rows, names, info.getSortInfo());
        if (info.isNeedSum()) {
            Map<String, BigDecimal> sums = new HashMap<>(4);
            for (String col : info.getSumcols()) {
                int index = names.indexOf(col);
                // Only numeric extension fields are summed. Other requested columns are left out
                // of the map.
                if (index >= extStart && fields.containsKey(col) && fields.get(col).isNumeric()) {
                    // Null values are skipped and the sum starts at ZERO, so no rows gives 0. The
                    // cast requires numeric values to be BigDecimal.
                    sums.put(col, rows.stream().map(r -> (BigDecimal) r[index]).filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add));
                }
            }
            // The sums are returned through info rather than the DataSet.
            info.setSumValues(sums);
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }

    /**
     * DataSet的行转为结果集；第一个字段为行id
     */
    public static EDResultSet fillRows(DataSet ds, EdQueryComInfo info) {
        String[] names = ds.getFields();
        List<EDRow> rows = new ArrayList<>(ds.size());
        for (Object[] r : ds.getRows()) {
            Map<String, Object> values = new LinkedHashMap<>(names.length);
            // Index 0 is the row id and is left out of the values map. Values keep the field
            // order.
            for (int i = 1; i < names.length; i++) {
                values.put(names[i], r[i]);
            }
            // The first field must hold a numeric id, as queryDataset puts it.
            rows.add(new EDRow(((Number) r[0]).longValue(), values, info.isTransDate()));
        }
        return new EDResultSet(rows);
    }

    /**
     * 删除保存范围（模型、拓展模型、固定维度）内给定id的行；id 0不对应任何行
     */
    public static void deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo clearInfo) {
        QFilter[] filters = scope(clearInfo);
        // The id condition is added to the scope filter, so a listed id outside the model,
        // extension model or fixed members is not deleted.
        filters[0].and("id", "in", pkIds);
        DeleteServiceHelper.delete(ENTITY, filters);
    }

    /**
     * 删除保存范围内的全部行
     */
    public static void deleteDataBySaveInfo(EDSaveComInfo clearInfo) {
        // With no id condition, every row in the scope is removed, including the parent-org
        // condition for relationship processes.
        DeleteServiceHelper.delete(ENTITY, scope(clearInfo));
    }

    /**
     * 写入新增行并更新修改行（全为空或已不存在的修改行跳过）；日期无法解析时抛出异常。
     * 返回按addValue顺序每个新增行所在数据行的id：被自动聚合掉的行取其聚合到的行的id。
     */
    public static long[] saveData(EDSaveComInfo info) {
        // Records the positions in cols of numeric fields. These are the only values left out of
        // the grouping key; dimension members always count.
        List<Integer> numCols = new ArrayList<>(4);
        String[] cols = info.getCols();
        for (int i = 0; i < cols.length; i++) {
            FieldEntry field = info.getFields().get(cols[i]);
            if (field != null && field.isNumeric()) {
                numCols.add(i);
            }
        }
        // Rows are matched by reference against getAddedRows, so an identity map is used.
        Map<Object[], Long> rowIds = new IdentityHashMap<>(16);
        Map<String, Long> keyIds = new HashMap<>(16);
        for (Object[] row : info.getValue()) {
            DynamicObject dy = ORM.create().newDynamicObject(ENTITY);
            writeRow(dy, info, row);
            // The id is read after writeRow, which saves the record.
            rowIds.put(row, dy.getLong("id"));
            // The first written row for each key owns that key.
            keyIds.putIfAbsent(groupKey(row, numCols), dy.getLong("id"));
        }
        // An update copies these columns from the stored record: keys, fixed dimensions, this
        // save's dims and every field's storage field. Fields not in cols keep their stored
        // values.
        Set<String> all = new LinkedHashSet<>(Arrays.asList("id", "model", "extmodel", "parentorg"));
        all.addAll(ExtDataUtil.fixDims);
        all.addAll(Arrays.asList(info.getDims()));
        info.getFields().values().forEach(f -> all.add(f.getStorageField()));
        for (Entry<Long, Object[]> update : info.getUpdateValues().entrySet()) {
            QFilter[] filters = scope(info);
            // The update is looked up within the scope, so an id from another model, extension
            // model or fixed member set is left untouched.
            filters[0].and("id", "=", update.getKey());
            DynamicObject old = QueryServiceHelper.queryOne(ENTITY, String.join(",", all), filters);
            // A missing record or an all-null row is skipped, so an empty update never clears a
            // record.
            if (old == null || EDSaveComInfo.isEmptyRow(update.getValue())) {
                continue;
            }
            DynamicObject dy = ORM.create().newDynamicObject(ENTITY);
            all.forEach(f -> dy.set(f, old.get(f)));
            // writeRow overwrites the copy. A null value in a column of cols clears that field.
            writeRow(dy, info, update.getValue());
        }
        List<Object[]> added = info.getAddedRows();
        long[] ids = new long[added.size()];
        for (int i = 0; i < ids.length; i++) {
            Long id = rowIds.get(added.get(i));
            // Suppose rows A and B share the key "xRevenue" and only A remained in getValue. A
            // gets its own id by identity, and B gets A's id through the key. A row matching
            // neither gets 0.
            ids[i] = id != null ? id : keyIds.getOrDefault(groupKey(added.get(i), numCols), 0L);
        }
        return ids;
    }

    /**
     * 保存范围的拓展数据已锁定（bcm_extdatalock中有该拓展模型、组织、情景、年、期间的记录）
     */
    public static boolean checkDataLocked(EDSaveComInfo info) {
        QFilter filter = new QFilter("model", "=", info.getModelId()).and("extmodel", "=", info.getExtModelNumber());
        for (String dim : LOCK_DIMS) {
            // Only fixed dimensions that are present narrow the lock filter. Without a Period
            // member, a lock for any period of that entity, scenario and year matches.
            if (info.getfixedDimension().containsKey(dim)) {
                filter.and(dim, "=", info.getfixedDimension().get(dim));
            }
        }
        return QueryServiceHelper.queryOne(LOCK_ENTITY, "id", filter.toArray()) != null;
    }

    private static void writeRow(DynamicObject dy, EDSaveComInfo info, Object[] row) {
        dy.set("model", info.getModelId());
        dy.set("extmodel", info.getExtModelNumber());
        // Fixed dimensions are written to columns named by their dimension numbers.
        info.getfixedDimension().forEach(dy::set);
        dy.set("parentorg", info.getParentOrg());
        String[] cols = info.getCols();
        // Writes stop at the shorter of cols and row.
        for (int i = 0; i < cols.length && i < row.length; i++) {
            FieldEntry field = info.getFields().get(cols[i]);
            // Columns without a field definition are not stored.
            if (field == null) {
                continue;
            }
            // The date check happens before the save at the end, so the failing row is not
            // written. Rows saved earlier in the same saveData call stay saved.
            if (row[i] instanceof Integer && EDSaveComInfo.dateError == (Integer) row[i]) {
                throw new KDBizException(String.format(ResManager.loadKDString("拓展字段%s的日期格式不正确。", "ExtDataServiceHelper_01",
                        "fi-bcm-business", new Object[0]), field.getName()));
            }
            dy.set(field.getStorageField(), row[i]);
        }
        String[] dims = info.getDims();
        // Dimension members follow the extension values: dims[i] is read from row[cols.length +
        // i]. Dims past the end of a short row are left unset.
        for (int i = 0; i < dims.length && cols.length + i < row.length; i++) {
            dy.set(dims[i], row[cols.length + i]);
        }
        SaveServiceHelper.save(new DynamicObject[] { dy });
    }

    /**
     * 自动聚合的分组键：非数值列的值依次拼接
     */
    private static String groupKey(Object[] row, List<Integer> numCols) {
        // Builds the key from non-numeric positions, with null as "". For cols [memo, amt] with
        // amt numeric and dims [Account], the row ["a", 10, "Revenue"] gives "aRevenue".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (!numCols.contains(i)) {
                sb.append(row[i] == null ? "" : row[i].toString());
            }
        }
        return sb.toString();
    }

    private static QFilter[] scope(EDSaveComInfo info) {
        Map<String, String[]> dims = new LinkedHashMap<>(16);
        // Each fixed member is wrapped as a one-element array so it can use the shared "in"
        // filter.
        info.getfixedDimension().forEach((k, v) -> dims.put(k, new String[] { v }));
        return scope(info.getModelId(), info.getExtModelNumber(), dims, info.getParentOrg());
    }

    /**
     * 模型、拓展模型及维度成员的过滤；关系过程另按上级组织过滤
     */
    private static QFilter[] scope(long modelId, String extModel, Map<String, String[]> dims, String parentOrg) {
        QFilter filter = new QFilter("model", "=", modelId).and("extmodel", "=", extModel);
        dims.forEach((dim, members) -> filter.and(dim, "in", members));
        String[] process = dims.get(DimTypesEnum.PROCESS.getNumber());
        // The parent-org condition is added only when parentOrg is non-empty and some process
        // member satisfies isRelaProcess. Otherwise rows for every parent org match.
        if (parentOrg != null && !parentOrg.isEmpty() && process != null
                && Arrays.stream(process).anyMatch(OrgRelaProcessMembPool::isRelaProcess)) {
            filter.and("parentorg", "=", parentOrg);
        }
        return filter.toArray();
    }

    private static void sortAndTop(List<Object[]> rows, List<String> names, EDSortInfo sortInfo) {
        // A null top field, or one not among the selected names, disables top-N.
        int top = sortInfo.getTopField() == null ? -1 : names.indexOf(sortInfo.getTopField());
        if (top >= 0 && sortInfo.getTopCount() > 0) {
            // Reversing the nulls-first comparator sorts descending with nulls last. For values
            // [5, null, 9, 3] with a count of 2, the rows kept are [9, 5].
            rows.sort(column(top).reversed());
            if (rows.size() > sortInfo.getTopCount()) {
                rows.subList(sortInfo.getTopCount(), rows.size()).clear();
            }
        }
        Comparator<Object[]> order = null;
        for (String sort : sortInfo.getSortInfos()) {
            // Each spec is "column [desc]". Any second word other than desc sorts ascending, and
            // unknown columns are ignored.
            String[] parts = sort.trim().split("\\s+");
            int index = names.indexOf(parts[0]);
            if (index >= 0) {
                Comparator<Object[]> c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? column(index).reversed() : column(index);
                order = order == null ? c : order.thenComparing(c);
            }
        }
        if (order != null) {
            // List.sort is stable, so ties keep the order left by the top-N step or the query.
            rows.sort(order);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Comparator<Object[]> column(int index) {
        // Nulls sort first in ascending order. Non-null values in one column must be comparable
        // with each other.
        return Comparator.comparing(r -> (Comparable) r[index], Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    private static boolean isZero(Object v) {
        // Only BigDecimal values count as zero, and any scale of zero matches, for example 0.00.
        return v instanceof BigDecimal && ((BigDecimal) v).signum() == 0;
    }

    private static boolean isZeroRow(Object[] row, int extStart) {
        for (int i = extStart; i < row.length; i++) {
            // An empty string counts as empty, but a whitespace-only string does not.
            if (row[i] != null && !isZero(row[i]) && !(row[i] instanceof String && ((String) row[i]).isEmpty())) {
                return false;
            }
        }
        return true;
    }
}
