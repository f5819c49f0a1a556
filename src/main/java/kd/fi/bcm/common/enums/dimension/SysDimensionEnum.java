/*
 * Names two system dimensions, Entity and Currency, each carrying the number string that getNumber
 * returns.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 系统维度
 */
public enum SysDimensionEnum {
    Entity("Entity"), Currency("Currency");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
