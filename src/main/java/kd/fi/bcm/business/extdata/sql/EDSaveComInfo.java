/*
 * Collects one save for an extension area. Callers set the fixed dimensions, parent org, cols and
 * dims, then add new rows with addValue and updated rows with putUpdateValues. Both convert their
 * input through getRowValue when called, and conversion picks each value's field by its position
 * in cols, so setCols must come before any row is added. The model id and the field map are looked
 * up on first use and cached. values is the list written as new records and callers may change it,
 * while addedRows keeps every added row so saveData can map ids back.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 一个拓展区域的保存（或删除）：固定维度、上级组织、列及维度顺序、新增行和修改行。
 * 行为拓展列的值（按cols）在前、维度成员编码（按dims）在后；值在放入时按字段类型转换：数值为BigDecimal，
 * 日期为Date（无法解析时为dateError），空串为null。
 */
public class EDSaveComInfo {

    /**
     * 无法解析的日期
     */
    public static final int dateError = -1;

    private final String showNumber;

    private final String extModelNumber;

    /**
     * Null until getModelId first looks it up; cached afterwards.
     */
    private Long modelId;

    /**
     * Filled on the first getFields call and reused after that.
     */
    private Map<String, FieldEntry> fields;

    /**
     * setFixDim replaces this map, and callers share whichever map is current.
     */
    private Map<String, String> fixDim = new LinkedHashMap<>(16);

    private String parentOrg;

    private String[] dims = new String[0];

    private String[] cols = new String[0];

    private final List<Object[]> values = new ArrayList<>(16);

    /**
     * Holds the same arrays as values, so saveData can find a row by reference even after callers
     * change values.
     */
    private final List<Object[]> addedRows = new ArrayList<>(16);

    /**
     * Insertion-ordered; putting the same id again replaces the earlier row.
     */
    private final Map<Long, Object[]> updateValues = new LinkedHashMap<>(16);

    public EDSaveComInfo(String showNumber, String extGroup, String extModelNumber) {
        this.showNumber = showNumber;
        this.extModelNumber = extModelNumber;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getModelNum() {
        return showNumber;
    }

    public long getModelId() {
        if (modelId == null) {
            // Looked up once from showNumber by MemberReader and cached for later calls.
            modelId = MemberReader.findModelIdByNum(showNumber);
        }
        return modelId;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    /**
     * 拓展模型的字段：编码 -> 字段
     */
    public Map<String, FieldEntry> getFields() {
        if (fields == null) {
            fields = ExtendsModel.getFields(getModelId(), extModelNumber);
        }
        return fields;
    }

    public void addfixedDimension(String dimNumber, String memberNumber) {
        fixDim.put(dimNumber, memberNumber);
    }

    /**
     * 固定维度：维度编码 -> 成员编码，调用方可直接修改
     */
    public Map<String, String> getfixedDimension() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    /**
     * 转换后的一行：拓展列的值在前，维度成员编码在后
     */
    public Object[] getRowValue(Object[] extValues, String[] dimValues) {
        Object[] row = new Object[extValues.length + dimValues.length];
        for (int i = 0; i < extValues.length; i++) {
            // Values beyond cols have no field, so they are kept as given except that blank text
            // becomes null.
            row[i] = convert(i < cols.length ? getFields().get(cols[i]) : null, extValues[i]);
        }
        for (int i = 0; i < dimValues.length; i++) {
            // Blank member codes become null; other codes are kept untrimmed.
            row[extValues.length + i] = dimValues[i] == null || dimValues[i].trim().isEmpty() ? null : dimValues[i];
        }
        return row;
    }

    public void addValue(Object[] extValues, String[] dimValues) {
        Object[] row = getRowValue(extValues, dimValues);
        // The same array goes into both lists, which saveData relies on for its identity lookup.
        values.add(row);
        addedRows.add(row);
    }

    /**
     * 新增行，调用方可直接修改（如自动聚合）
     */
    public List<Object[]> getValue() {
        return values;
    }

    /**
     * 按addValue顺序的全部新增行，含被聚合掉的行
     */
    public List<Object[]> getAddedRows() {
        return addedRows;
    }

    public void putUpdateValues(long pkId, Object[] extValues, String[] dimValues) {
        // A later call for the same id replaces the earlier row.
        updateValues.put(pkId, getRowValue(extValues, dimValues));
    }

    /**
     * 修改行：行id -> 行
     */
    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    /**
     * 要写入的全部行：新增行及不全为空的修改行
     */
    public List<Object[]> getAllValues() {
        List<Object[]> all = new ArrayList<>(values);
        // Added rows are all included even when empty, but all-null update rows are left out.
        updateValues.values().stream().filter(r -> !isEmptyRow(r)).forEach(all::add);
        return all;
    }

    /**
     * 本次保存的列中给定列的存储字段：列编码 -> 存储字段（未定义的字段为null）
     */
    public Map<String, String> getFieldMappedForCols(String[] extColNumbers) {
        Map<String, String> map = new LinkedHashMap<>(8);
        // Only columns of this save are mapped, in the order of extColNumbers.
        List<String> own = List.of(cols);
        for (String col : extColNumbers) {
            if (own.contains(col)) {
                FieldEntry field = getFields().get(col);
                map.put(col, field == null ? null : field.getStorageField());
            }
        }
        return map;
    }

    public static boolean isEmptyRow(Object[] row) {
        // A row of length zero also counts as empty.
        for (Object o : row) {
            if (o != null) {
                return false;
            }
        }
        return true;
    }

    private static Object convert(FieldEntry field, Object v) {
        // Blank values become null before any type check, so a blank numeric value is not an
        // error.
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return null;
        }
        if (field == null) {
            return v;
        }
        if (field.isNumeric()) {
            try {
                // Surrounding spaces are trimmed before parsing, so " 12.50 " becomes 12.50. Text
                // that is not a number, such as "abc", throws with the field name.
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("拓展字段%1$s的值%2$s不是数值。", "EDSaveComInfo_01",
                        "fi-bcm-business", new Object[0]), field.getName(), v));
            }
        }
        if (field.isDate()) {
            if (v instanceof Date) {
                return v;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects impossible days and months instead of rolling them over.
            format.setLenient(false);
            String text = v.toString().trim();
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            // Text left over after the date also yields dateError rather than a partial date.
            return date == null || pos.getIndex() != text.length() ? dateError : date;
        }
        // Text fields are trimmed, and values that are not strings are stored as their toString
        // text.
        return v instanceof String ? ((String) v).trim() : v.toString();
    }
}
