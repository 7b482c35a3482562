package com.brivitra.patientengagement.core.utilities.color;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * The color value of a color resource, in the context's theme.
     */
    public static int resolveColor(Context context, int colorResId) {
        // Resolved against the context's theme, so the same resource can differ between contexts.
        return ContextCompat.getColor(context, colorResId);
    }
}
