/*
 * Pulls numeric codes out of attribution text with two case-insensitive patterns and keeps them in
 * user prefs. parse checks the strings in array order and stops at the first string that matches,
 * so the caller sets the priority through that order. setABCode and getCode share the keys ab_code
 * and build_code, and getCode reports 0 for a key never set.
 */
package com.zenbevio.melteno;

import com.melteno.common.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The AB code and build code that an attribution's adgroup or creative names, e.g. "tta2" and
 * "build57".
 */
public class ABTest {
    /**
     * Only one digit is captured, so "TTA12" yields 1. Because find() is used, the code may sit
     * anywhere in the text.
     */
    private static final Pattern AB_CODE = Pattern.compile("tta(\\d)", Pattern.CASE_INSENSITIVE);
    /**
     * The digit run is greedy and parseInt drops leading zeros, so "Build057x" yields 57.
     */
    private static final Pattern BUILD_CODE = Pattern.compile("build(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * The first code found, the adgroup before the creative; 0 when neither names one.
     */
    public static int parseABCode(String[] content) {
        return parse(AB_CODE, content);
    }

    public static int parseBuildCode(String[] content) {
        return parse(BUILD_CODE, content);
    }

    private static int parse(Pattern pattern, String[] content) {
        for (String text : content) {
            // Null entries are skipped, so an attribution with no adgroup still lets the creative
            // be checked.
            if (text == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                try {
                    // A digit run too long for an int, past 2147483647, makes the search end with
                    // 0 instead of moving on to the next string.
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static void setABCode(int abCode, int buildCode) {
        UserPrefs.setIntegerForKey("ab_code", abCode);
        UserPrefs.setIntegerForKey("build_code", buildCode);
    }

    public static JSONObject getCode() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ab_code", UserPrefs.getIntegerForKey("ab_code", 0));
        json.put("build_code", UserPrefs.getIntegerForKey("build_code", 0));
        return json;
    }
}
