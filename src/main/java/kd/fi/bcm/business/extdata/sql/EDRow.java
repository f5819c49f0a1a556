/*
 * Holds one row's id and its values by column number. When transDate is set, Date values are read
 * as yyyy-MM-dd text. The map passed to the constructor is kept, not copied.
 */
package kd.fi.bcm.business.extdata.sql;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 一行拓展数据：行id及按列编码（维度编码或拓展字段编码）的原始值
 */
public class EDRow {

    private final long pkId;

    private final Map<String, Object> values;

    private final boolean transDate;

    public EDRow(long pkId, Map<String, Object> values, boolean transDate) {
        this.pkId = pkId;
        this.values = values;
        this.transDate = transDate;
    }

    public long getPkId() {
        return pkId;
    }

    /**
     * 未转换的值：数值为BigDecimal，日期为Date
     */
    public Object getOriginalValue(String col) {
        return values.get(col);
    }

    /**
     * 显示值：转换日期时日期为"yyyy-MM-dd"
     */
    public Object getValue(String col) {
        Object v = values.get(col);
        // A new formatter is made on each call, so nothing is shared across threads. Values that
        // are not Dates are returned unchanged.
        return transDate && v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : v;
    }

    @Override
    public String toString() {
        // Renders the row as, for example, "#12 Entity=SubA amt=10", in map key order, using the
        // display values.
        StringBuilder sb = new StringBuilder("#").append(pkId);
        values.keySet().forEach(k -> sb.append(' ').append(k).append('=').append(getValue(k)));
        return sb.toString();
    }
}
