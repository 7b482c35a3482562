package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers shared by the components.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrWhiteSpace(CharSequence s) {
        // trim strips only characters up to U+0020, so a non-breaking space counts as content.
        return s == null || s.toString().trim().isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Splits at each separator and leaves out empty parts, so "a^^b^" gives [a, b] and null gives
     * an empty list.
     */
    public static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        if (s == null) {
            return parts;
        }
        int start = 0;
        // Runs one past the end so that the last part is added even without a trailing separator.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                // Skips the empty parts that adjacent, leading or trailing separators would
                // produce.
                if (i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts;
    }

    /**
     * Wraps an HTML fragment in a page that fits the screen and uses the system font.
     */
    public static String formatHtmlForWebView(Context context, String html) {
        // The fragment is inserted as given. Null gives an empty body.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;word-wrap:break-word;}</style></head><body>"
                + (html == null ? "" : html) + "</body></html>";
    }
}
