/*
 * Read-only access to one table row held as a column-name map, kept by reference and not copied.
 */
package kd.fi.bcm.spread.model.dao;

import java.util.Map;

/**
 * 数据表的一行：列名 -> 值
 */
public class Row {

    private final Map<String, Object> colValues;

    public Row(Map<String, Object> colValues) {
        this.colValues = colValues;
    }

    public boolean constainColName(String colName) {
        return colValues.containsKey(colName);
    }

    /**
     * Returns null both for an absent column and for a stored null; constainColName tells the two
     * apart.
     */
    public Object getColValue(String colName) {
        return colValues.get(colName);
    }
}
