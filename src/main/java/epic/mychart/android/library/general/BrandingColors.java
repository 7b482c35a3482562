/*
 * Serves as the app's default theme through one shared instance, which both getInstance and
 * getTheme return. Its branded colors come from a branding configuration that sets no colors and
 * no theme color, so each one falls back to the app's default theme color or a fixed resource. The
 * secondary color is always white.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * The app's own colors, for screens that no organization has branded.
 */
public final class BrandingColors implements IPETheme {
    private static final BrandingColors instance = new BrandingColors();
    private final MyChartBrandingConfiguration configuration = new MyChartBrandingConfiguration();

    private BrandingColors() {
    }

    public static BrandingColors getInstance() {
        return instance;
    }

    public static IPETheme getTheme() {
        return instance;
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor color) {
        return configuration.getColor(context, color);
    }

    @Override
    public int getSecondaryThemeColor(Context context) {
        return ContextCompat.getColor(context, R.color.wp_White);
    }

    @Override
    public int getNeutralButtonTextColor(Context context) {
        return getBrandedColor(context, BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }
}
