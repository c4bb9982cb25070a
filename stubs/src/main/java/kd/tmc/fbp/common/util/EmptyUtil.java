/*
 * Whitespace-only strings count as non-empty, and isNoEmpty negates isEmpty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in of the shared treasury library's emptiness checks.
 */
public class EmptyUtil {

    /**
     * 空值、空串、空集合、空映射或空数组
     */
    public static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj)
                || obj instanceof Collection && ((Collection<?>) obj).isEmpty()
                || obj instanceof Map && ((Map<?, ?>) obj).isEmpty()
                || obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
