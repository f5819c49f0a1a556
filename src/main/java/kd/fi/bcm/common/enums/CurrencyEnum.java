/*
 * Lists the two relative currencies, each carrying the number that currency codes are compared
 * against.
 */
package kd.fi.bcm.common.enums;

/**
 * 相对币种：EC为组织本位币，PC为上级组织本位币
 */
public enum CurrencyEnum {
    EC("EC"), PC("PC");

    private final String number;

    CurrencyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
