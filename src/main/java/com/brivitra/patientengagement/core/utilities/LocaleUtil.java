package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.View;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * Whether the context's configuration lays text out from right to left.
     */
    public static boolean isRightToLeft(Context context) {
        // Reads the configuration rather than a view, so it works before any layout exists.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
