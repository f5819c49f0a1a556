/*
 * Wraps one result row as an ordered map from column to value and reads values as strings.
 */
package kd.fi.bcm.business.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 结果行：列名为维度编码，值为成员编码
 */
public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>(8);

    public Row(Map<String, ?> values) {
        // putAll copies the entries into this row's own map, so later changes to the given map do
        // not show here, and column order follows the given map's iteration.
        this.values.putAll(values);
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        // A missing column or a null value gives null; otherwise the value's toString.
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return "Row" + values;
    }
}
