/*
 * Enumerates model configuration item codes; each constant's number equals its own name, e.g.
 * CM012 gives "CM012".
 */
package kd.fi.bcm.common.enums.config;

/**
 * 模型配置项
 */
public enum ConfigEnum {
    CM012("CM012"), CM043("CM043"), CM047("CM047");

    private final String number;

    ConfigEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
