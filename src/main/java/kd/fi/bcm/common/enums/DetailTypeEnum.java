/*
 * Holds one constant, OTHERS, with no fields or behaviour.
 */
package kd.fi.bcm.common.enums;

/**
 * 成员明细展开类型
 */
public enum DetailTypeEnum {
    OTHERS
}
