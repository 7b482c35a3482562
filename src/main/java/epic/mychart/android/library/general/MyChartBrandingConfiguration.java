/*
 * Holds an organization's branding settings, mapped to JSON keys by the Gson serialized names,
 * plus a theme color set in code. getColor resolves each branded color: an explicit hex entry
 * wins; otherwise the color is derived from the theme color or taken from a fixed resource.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPETheme;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ActionBarUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An organization's branding: where its branding files are, and its colors. A color it does not
 * set follows from its theme color.
 */
public class MyChartBrandingConfiguration implements Serializable {
    @SerializedName("BaseUrl")
    private String baseUrl;
    @SerializedName("BrandingImageUrl")
    private String brandingImageUrl;
    @SerializedName("Enabled")
    private boolean featureEnabled;
    /**
     * Null until set, which selects the app's default theme color.
     */
    private Integer themeColor;
    /**
     * Colors by {@link IPETheme.BrandedColor} name, as "#RRGGBB".
     */
    @SerializedName("Colors")
    private HashMap<String, String> colors = new HashMap<>();

    public MyChartBrandingConfiguration() {
    }

    /**
     * The address below which the organization's branding files are.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBrandingImageUrl() {
        return brandingImageUrl;
    }

    /**
     * Whether the organization's branding is turned on.
     */
    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public void setThemeColor(int color) {
        themeColor = color;
    }

    public int getColor(Context context, IPETheme.BrandedColor color) {
        String set = colors == null ? null : colors.get(color.name());
        // An entry that parses to 0 counts as unset and falls through to the derived color.
        if (set != null && ActionBarUtil.parseColor(set) != 0) {
            return ActionBarUtil.parseColor(set);
        }
        // A white theme color counts as unset, like null, and the app default is used instead.
        int theme = themeColor != null && themeColor != Color.WHITE ? themeColor : ContextCompat.getColor(context, R.color.wp_theme_default);
        switch (color) {
            case BACKGROUND_COLOR:
                return ContextCompat.getColor(context, R.color.wp_White);
            case BAR_TINT_COLOR:
                // Black or white by the theme's brightness. For theme 0xFF3366CC the luminance is
                // (0.299*51 + 0.587*102 + 0.114*204)/255, about 0.39, which is not above 0.6, so
                // the result is white.
                return PersonColorScheme.textColorOn(theme);
            case WARNING_BACKGROUND_COLOR:
                return ContextCompat.getColor(context, R.color.wp_warning_background);
            case NEUTRAL_BUTTON_COLOR:
                return ContextCompat.getColor(context, R.color.wp_neutral_button);
            case HEADER_TEXT_COLOR:
                // Moves each channel 20% toward black: 0xFF3366CC becomes 0xFF2851A3.
                return ColorUtils.blendARGB(theme, Color.BLACK, 0.2f);
            case TINT_COLOR:
            case POSITIVE_BUTTON_COLOR:
            case NEUTRAL_BUTTON_TEXT_COLOR:
            default:
                return theme;
        }
    }
}
