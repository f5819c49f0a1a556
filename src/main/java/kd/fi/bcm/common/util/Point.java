/*
 * Mutable serializable coordinate pair with public fields; toString renders it as "(x,y)", e.g.
 * column 2 row 0 gives "(2,0)".
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 单元格坐标，x为列，y为行，均从0开始
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
