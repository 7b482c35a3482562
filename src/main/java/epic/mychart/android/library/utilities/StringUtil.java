package epic.mychart.android.library.utilities;

import java.text.Normalizer;
import java.util.Locale;

/**
 * String helpers of the app; the null and equality checks are in core's StringUtils.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Null-safe, case-insensitive equality: two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Whether one of the separated parts of the string is the token.
     */
    public static boolean containsToken(String s, String separator, String token, boolean caseSensitive) {
        if (s == null || token == null) {
            return false;
        }
        // The separator is quoted, so "|" or "." splits on that character and not as a regular
        // expression: "a|b" split on "|" holds "b".
        for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
            if (caseSensitive ? part.equals(token) : part.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text in Unicode's composed form, so that the same letters compare equal however they
     * were typed; null stays null.
     */
    public static String normalize(String s) {
        // "e" followed by a combining acute accent becomes the single letter "é".
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lower case by the rules of US English, whatever the device's language; null gives "".
     */
    public static String toLowerCase(String s) {
        // A fixed locale keeps results the same on every device: under Turkish rules "I" would
        // lower to a dotless "ı".
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /**
     * The link with surrounding space removed and "https://" added where it has no scheme.
     */
    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        return trimmed.isEmpty() || trimmed.contains("://") ? trimmed : "https://" + trimmed;
    }
}
