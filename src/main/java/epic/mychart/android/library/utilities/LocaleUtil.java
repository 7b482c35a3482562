package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's language: the device's, unless the organization in use does not offer it; then the
 * organization's default language (or English) replaces it.
 */
public final class LocaleUtil {
    private static final List<String> allowedLanguages = new ArrayList<>(Arrays.asList("en"));
    private static Locale override;

    private LocaleUtil() {
    }

    /**
     * Takes the organization's languages (options ALLOWEDLANGUAGES, a comma-separated list, and
     * DEFAULTLANGUAGE) and applies the language that results to the resources.
     */
    public static synchronized void applyServerLocale(WebServer server, Resources resources) {
        String allowed = server.getOptions().get("ALLOWEDLANGUAGES");
        allowedLanguages.clear();
        if (!TextUtils.isEmpty(allowed)) {
            for (String language : allowed.split(",")) {
                if (!language.trim().isEmpty()) {
                    allowedLanguages.add(language.trim().toLowerCase(Locale.US));
                }
            }
        }
        if (allowedLanguages.isEmpty()) {
            allowedLanguages.add("en");
        }
        String defaultLanguage = server.getOptions().get("DEFAULTLANGUAGE");
        if (allowedLanguages.contains(getDeviceLocale().getLanguage())) {
            override = null;
        } else {
            override = Locale.forLanguageTag(TextUtils.isEmpty(defaultLanguage) ? allowedLanguages.get(0) : defaultLanguage.trim());
        }
        applyAppLocale(resources);
    }

    /**
     * Sets the app's language on the resources' configuration.
     */
    public static void applyAppLocale(Resources resources) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(getCurrentLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The context in the app's language, for attachBaseContext.
     */
    public static Context wrapWithLocale(Context context) {
        if (!isLocaleOverridden()) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getCurrentLocale());
        return context.createConfigurationContext(configuration);
    }

    public static void updateLocale(Context context) {
        applyAppLocale(context.getResources());
    }

    public static Locale getDeviceLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static synchronized Locale getCurrentLocale() {
        return override != null ? override : getDeviceLocale();
    }

    public static synchronized boolean isLocaleOverridden() {
        return override != null;
    }

    /**
     * The app's language as a language tag, for example "en-US", as the web services' locale
     * header carries it.
     */
    public static String getLocale() {
        return getCurrentLocale().toLanguageTag();
    }

    /**
     * The app's language as a locale code, for example "en_US".
     */
    public static String getLocaleCode() {
        return getCurrentLocale().toString();
    }

    /**
     * @param languageOnly the language alone ("en") rather than the whole tag ("en-US")
     */
    public static String getLanguageTag(boolean languageOnly) {
        return languageOnly ? getCurrentLocale().getLanguage() : getCurrentLocale().toLanguageTag();
    }

    public static boolean isRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(getCurrentLocale()) == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Whether what the app writes for the organization (message subjects, quotes) must be in
     * English, as the organization does not take the app's language.
     */
    public static synchronized boolean shouldUseEnglish() {
        return !allowedLanguages.contains(getCurrentLocale().getLanguage());
    }

    /**
     * The flag drawn for a country code; a plain marker for countries without one.
     */
    public static int getFlagResourceId(String countryCode) {
        return "US".equalsIgnoreCase(countryCode) ? R.drawable.wp_flag_icon_us : R.drawable.wp_flag_icon_none;
    }
}
