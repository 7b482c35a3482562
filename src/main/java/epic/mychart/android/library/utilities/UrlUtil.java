package epic.mychart.android.library.utilities;

import android.net.Uri;

import java.util.Set;

public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * The link without the query parameters named, and without its fragment; null removes only the
     * fragment.
     */
    public static Uri cleanUri(Uri uri, Set<String> parametersToRemove) {
        // An opaque link such as "mailto:" has no query to read, and getQueryParameterNames would
        // throw on it.
        if (uri == null || uri.isOpaque()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery().fragment(null);
        for (String name : uri.getQueryParameterNames()) {
            if (parametersToRemove == null || !parametersToRemove.contains(name)) {
                // Every value of a repeated parameter is kept, in order: "?a=1&a=2&b=3" without b
                // gives "?a=1&a=2".
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }
}
