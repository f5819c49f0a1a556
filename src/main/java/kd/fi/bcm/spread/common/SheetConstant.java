/*
 * Holds string keys for sheet user objects; the private constructor prevents instantiation.
 */
package kd.fi.bcm.spread.common;

/**
 * 表页用户对象的键
 */
public final class SheetConstant {

    /**
     * 只显示当前期间及以前的期间
     */
    public static final String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";

    private SheetConstant() {
    }
}
