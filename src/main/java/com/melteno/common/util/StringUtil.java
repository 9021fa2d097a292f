/*
 * Formats text with Locale.US, so decimals use a dot whatever the device language. A bad pattern
 * falls back to raw text.
 */
package com.melteno.common.util;

import java.util.Arrays;
import java.util.Locale;

public class StringUtil {
    /**
     * String.format in a fixed locale; a pattern that does not fit its arguments gives the pattern
     * and the arguments instead of throwing.
     */
    public static String format(String format, Object... args) {
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // For example, format("%d", "x") gives "%d [x]".
            return format + " " + Arrays.toString(args);
        }
    }
}
