/*
 * Holds two system-variable tokens; getNumber returns "$ECur" for RELATE_ENTITY and "$Cur" for
 * CURRENT.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 系统变量：我方组织转换方式
 */
public enum SystemVarsEnum {
    RELATE_ENTITY("$ECur"), CURRENT("$Cur");

    private final String number;

    SystemVarsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
