/*
 * Parses a range string once into start and end column and row indices through ExcelUtils, then
 * answers corner and containment queries. All four fields are final, so an instance cannot change
 * after construction.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 表格区域，如"B3:D8"；行列下标从0开始且包含两端
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int x_start;

    private final int y_start;

    private final int x_end;

    private final int y_end;

    public RangeModel(String areaRange) {
        String[] pos = areaRange.split(":");
        Point start = ExcelUtils.pos2Point(pos[0]);
        // A range without a colon, e.g. "C5", becomes the single cell (2,4) to (2,4).
        Point end = ExcelUtils.pos2Point(pos.length > 1 ? pos[1] : pos[0]);
        this.x_start = start.x;
        this.y_start = start.y;
        this.x_end = end.x;
        this.y_end = end.y;
    }

    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    /**
     * Returns a new Point on each call, so changing it does not alter this range.
     */
    public Point getStartPoint() {
        return new Point(x_start, y_start);
    }

    public Point getEndPoint() {
        return new Point(x_end, y_end);
    }

    /**
     * Takes the row before the column, while the fields and Point put the column first; e.g.
     * "B3:D8" contains (2,1) and (7,3).
     */
    public boolean contains(int row, int col) {
        return row >= y_start && row <= y_end && col >= x_start && col <= x_end;
    }
}
