/*
 * Tells whether a report is dynamic: true as soon as any data area of the spread manager has at
 * least one base point.
 */
package kd.fi.bcm.spread.util;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 动态报表工具
 */
public final class DynamicUtils {

    private DynamicUtils() {
    }

    /**
     * 有浮动区域的报表为动态报表
     */
    public static boolean isDynamicReport(SpreadManager sm) {
        return sm.getAreaManager().getPostionInfoSet().stream().anyMatch(p -> p.isFloatPosition());
    }
}
