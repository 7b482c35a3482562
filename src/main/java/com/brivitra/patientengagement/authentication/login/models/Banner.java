package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.loginmethods.LoginFeature;
import com.google.gson.annotations.SerializedName;

/**
 * The information banner of an organization's login screen: a short text, and a long text or a
 * link for more.
 */
public class Banner {
    /**
     * How the banner is shown.
     */
    public enum BannerType {
        /**
         * Gson matches these exact strings. A type it does not know is read as null, so getType
         * can return null as well as when Type is absent.
         */
        @SerializedName("Informational")
        INFORMATIONAL,
        @SerializedName("Warning")
        WARNING
    }

    @SerializedName("Type")
    private BannerType type;
    @SerializedName("ShortText")
    private String shortText;
    @SerializedName("LongText")
    private String longText;
    @SerializedName("LongTextHtml")
    private boolean longTextHtml;
    @SerializedName("Feature")
    private LoginFeature feature;

    public BannerType getType() {
        return type;
    }

    public String getShortText() {
        return shortText;
    }

    public String getLongText() {
        return longText;
    }

    /**
     * False when the server sends no LongTextHtml; the long text is then plain.
     */
    public boolean isLongTextHtml() {
        return longTextHtml;
    }

    /**
     * The page with more information, or null.
     */
    public LoginFeature getFeature() {
        return feature;
    }
}
