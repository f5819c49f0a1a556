/*
 * Pairs each data-source code with its number: getValue gives the int written on save, and
 * getNumber turns a stored value back into the number.
 */
package kd.fi.bcm.common.enums;

/**
 * 多维数据来源
 */
public enum OlapSourceEnum {
    M1(1, "M1"), M2(2, "M2");

    private final int value;

    private final String number;

    OlapSourceEnum(int value, String number) {
        this.value = value;
        this.number = number;
    }

    public int getValue() {
        return value;
    }

    /**
     * 由多维中记录的来源值得到来源编码，未知来源返回其原值
     */
    public static String getNumber(Object sourceValue) {
        for (OlapSourceEnum e : values()) {
            // Only Number values match, compared by intValue, so 2L or 2.0 map to "M2" while the
            // string "2" is returned unchanged and null becomes "null".
            if (sourceValue instanceof Number && ((Number) sourceValue).intValue() == e.value) {
                return e.number;
            }
        }
        return String.valueOf(sourceValue);
    }
}
