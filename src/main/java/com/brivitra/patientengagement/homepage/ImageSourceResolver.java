package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Locale;

/**
 * Finds the image that the home page's data names: an http(s) URL, or the key of one of the app's
 * icons (the drawable "wp_feed_icon_" followed by the key).
 */
public final class ImageSourceResolver {
    private static final String ICON_PREFIX = "wp_feed_icon_";

    private ImageSourceResolver() {
    }

    /**
     * @return null when the text is empty or names no icon of the app
     */
    public static IImageDataSource getImageDataSource(Context context, String keyOrUrl) {
        if (StringUtils.isNullOrWhiteSpace(keyOrUrl)) {
            return null;
        }
        final String value = keyOrUrl.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return (ICacheableImageDataSource) () -> value;
        }
        // Lowercased with Locale.US so a key like "Calendar" finds wp_feed_icon_calendar whatever
        // the device language. getIdentifier returns 0 when no such drawable exists.
        int id = context.getResources().getIdentifier(ICON_PREFIX + value.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return id == 0 ? null : new LocalImageDataSource(context, id);
    }
}
