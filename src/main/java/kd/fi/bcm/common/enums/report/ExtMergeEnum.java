/*
 * Holds a single constant, KEEPENTITY, with no fields or behaviour.
 */
package kd.fi.bcm.common.enums.report;

/**
 * 组织保存时读取拓展数据的方式
 */
public enum ExtMergeEnum {
    KEEPENTITY
}
