// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.utils;

public final class CommonUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
