/*
 * Mutable pair of row and column counts, both zero until set. In the builder test, the cells of
 * one merged range share a single instance.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * 行数×列数：单元格合并范围，或行列维域展开后的大小
 */
public class SpanInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowcount;

    private int colcount;

    public int getRowcount() {
        return rowcount;
    }

    public void setRowcount(int rowcount) {
        this.rowcount = rowcount;
    }

    public int getColcount() {
        return colcount;
    }

    public void setColcount(int colcount) {
        this.colcount = colcount;
    }
}
