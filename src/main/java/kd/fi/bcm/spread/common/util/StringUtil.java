/*
 * Null-tolerant string equality: two nulls are equal, and one null against a value is not.
 */
package kd.fi.bcm.spread.common.util;

import java.util.Objects;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
