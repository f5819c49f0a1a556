/*
 * Helper for OLAP save commands that attaches a data-source code as a constant measure.
 */
package kd.fi.bcm.common.util;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * 多维命令工具
 */
public final class OlapCommandUtil {

    private OlapCommandUtil() {
    }

    /**
     * 保存时在每个值旁记录数据来源（FIELD_SOURCE），作为常量度量，不加入保存的度量列表
     */
    public static void addSourceMeasure(String cubeNumber, SaveCommandInfo info, OlapSourceEnum source) {
        // Writes the enum's int value, e.g. 2 for M2, under the fsource field name.
        info.addConstMeasure(FacTabFieldDefEnum.FIELD_SOURCE.getField(), source.getValue());
    }
}
