/*
 * Builds a string from an object's fields by reflection in Commons Lang short-prefix style, e.g.
 * "Point[x=1,y=2]".
 */
package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 反射生成toString
 */
public final class ToStringHelper {

    private ToStringHelper() {
    }

    public static String reflectionToString(Object obj) {
        return ReflectionToStringBuilder.toString(obj, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
