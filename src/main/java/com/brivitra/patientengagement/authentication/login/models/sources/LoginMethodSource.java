package com.brivitra.patientengagement.authentication.login.models.sources;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Another way of logging in, as the organization's server describes it; its name comes in
 * several languages.
 */
public class LoginMethodSource {
    /**
     * A text with its translations, by language tag.
     */
    public static class LocalizedText {
        @SerializedName("Default")
        private String defaultText;
        @SerializedName("Translations")
        private Map<String, String> translations;

        /**
         * The text in the language ("es-MX"), else in its base language ("es"), else the default.
         */
        public String resolve(String language) {
            // With no translations, or a null or empty language, the default is returned directly.
            if (translations != null && !StringUtils.isNullOrEmpty(language)) {
                String text = translations.get(language);
                // For "es-MX" with only "es" translated, the second lookup finds "es". A tag
                // without '-' gets a single lookup.
                if (text == null && language.contains("-")) {
                    text = translations.get(language.substring(0, language.indexOf('-')));
                }
                if (text != null) {
                    return text;
                }
            }
            // Null when the server sends no Default.
            return defaultText;
        }
    }

    @SerializedName("Name")
    private LocalizedText nameSource;
    @SerializedName("Uri")
    private String uri;
    @SerializedName("IconUrl")
    private String iconUrl;

    public LocalizedText getNameSource() {
        return nameSource;
    }

    public String getUri() {
        return uri;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
