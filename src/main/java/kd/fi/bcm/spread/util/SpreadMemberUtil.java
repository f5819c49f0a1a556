/*
 * Looks up a dimension's member number on a report by passing the dimension type's number to the
 * report's filter.
 */
package kd.fi.bcm.spread.util;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 报表成员工具
 */
public final class SpreadMemberUtil {

    private SpreadMemberUtil() {
    }

    /**
     * 页面或视角上该维度的成员编码，没有时为null
     */
    public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dimType) {
        return sm.getFilter().getDimMember(dimType.getNumber());
    }
}
