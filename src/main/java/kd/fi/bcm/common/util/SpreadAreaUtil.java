/*
 * Thin static wrapper that builds a RangeModel from a range string.
 */
package kd.fi.bcm.common.util;

/**
 * 表格区域工具
 */
public final class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    public static RangeModel getRangModel(String range) {
        return new RangeModel(range);
    }
}
