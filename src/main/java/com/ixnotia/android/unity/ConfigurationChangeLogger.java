/*
 * Turns two Configurations into a short text diff: values flattens each one into strings in the
 * same order as NAMES, and buildDiff compares the two arrays index by index.
 */
package com.ixnotia.android.unity;

import android.content.res.Configuration;

/**
 * Describes what changed between two configurations.
 */
public class ConfigurationChangeLogger {
    /**
     * Must stay in step with values(): the i-th name labels the i-th value. Adding an entry to
     * only one array breaks the pairing or reads past the end.
     */
    private static final String[] NAMES = {"orientation", "screenWidthDp", "screenHeightDp",
            "screenLayout", "densityDpi", "fontScale", "uiMode", "locales", "keyboard", "touchscreen"};

    private static String[] values(Configuration c) {
        return new String[]{String.valueOf(c.orientation), String.valueOf(c.screenWidthDp),
                String.valueOf(c.screenHeightDp), String.valueOf(c.screenLayout),
                String.valueOf(c.densityDpi), String.valueOf(c.fontScale), String.valueOf(c.uiMode),
                c.getLocales().toLanguageTags(), String.valueOf(c.keyboard), String.valueOf(c.touchscreen)};
    }

    /**
     * "name:old->new" for each changed field, joined by ";". With no before, every field is given
     * as "name:null->new".
     */
    public static String buildDiff(Configuration before, Configuration after) {
        String[] oldValues = before == null ? null : values(before);
        // after must not be null, because its fields are read unconditionally.
        String[] newValues = values(after);
        StringBuilder diff = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            String oldValue = oldValues == null ? "null" : oldValues[i];
            // Example: if only orientation changes from 1 to 2, the result is "orientation:1->2";
            // two identical configurations give "".
            if (oldValues == null || !oldValue.equals(newValues[i])) {
                if (diff.length() > 0) {
                    diff.append(';');
                }
                diff.append(NAMES[i]).append(':').append(oldValue).append("->").append(newValues[i]);
            }
        }
        return diff.toString();
    }
}
