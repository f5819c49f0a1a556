/*
 * Names the fact-table measure columns; getField returns the column name, e.g. FIELD_SOURCE gives
 * "fsource".
 */
package kd.fi.bcm.common.enums;

/**
 * 事实表度量字段
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney"), FIELD_SOURCE("fsource");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
