/*
 * An organization's branding colors, resolved through a Context and returned as Android color
 * ints.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

/**
 * An organization's branding colors.
 */
public interface IPETheme {
    /**
     * The branded color roles a caller can ask for through getBrandedColor.
     */
    enum BrandedColor {
        BACKGROUND_COLOR,
        BAR_TINT_COLOR,
        HEADER_TEXT_COLOR,
        TINT_COLOR,
        WARNING_BACKGROUND_COLOR,
        POSITIVE_BUTTON_COLOR,
        NEUTRAL_BUTTON_COLOR,
        NEUTRAL_BUTTON_TEXT_COLOR
    }

    int getBrandedColor(Context context, BrandedColor color);

    int getSecondaryThemeColor(Context context);

    int getNeutralButtonTextColor(Context context);
}
