// Stand-in for the app runtime's class.
package io.dcloud.uniapp.util;

public final class StringUtil {
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
