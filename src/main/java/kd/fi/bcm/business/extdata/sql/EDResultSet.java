/*
 * Forward-only cursor over a fixed list of rows: next advances and reports whether a row exists,
 * and getRow returns the current one.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.List;

/**
 * 读出的一页拓展数据行，向前游标
 */
public class EDResultSet {

    private final List<EDRow> rows;

    /**
     * Starts before the first row, so next must return true before getRow is called.
     */
    private int cursor = -1;

    public EDResultSet(List<EDRow> rows) {
        this.rows = rows;
    }

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        return false;
    }

    public EDRow getRow() {
        return rows.get(cursor);
    }

    /**
     * 本页读取的行数
     */
    public int getFetchSize() {
        return rows.size();
    }
}
