/*
 * What the app needs from a healthcare organization: its identity, theme, feature switches,
 * branding and login addresses, SAML cookie settings, custom texts and image loading.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * A healthcare organization whose portal the user logs in to.
 */
public interface IPEOrganization {
    /**
     * The organization's texts that it may word its own way.
     */
    enum OrganizationCustomString {
        /**
         * Each constant names a text the organization may word its own way, fetched through
         * getCustomString or getFormattedCustomString.
         */
        CUSTOMER_SERVICE_HEADER,
        CUST_SVC_TITLE,
        DIRECT_CANCEL_WORKFLOW_PRE_TEXT,
        GRANTED_PATIENT_ACCESS,
        LIST_SEPARATOR_PRIMARY,
        MEDICAL_ADVICE_HEADER,
        MED_ADVICE_TITLE
    }

    String getIdentifier();

    String getWebsiteName();

    IPETheme getTheme();

    boolean isFeatureSupported(SupportedFeature feature);

    String getWebsiteBrandingUrl();

    String getBrandingBaseUrl();

    String getHeaderImageUrl();

    String getLoginConfigUrl();

    String getLoginPwLabel();

    boolean isBrandingFeatureEnabled();

    boolean hasPreloginBuild();

    boolean isPasscodeLoginAvailable();

    /**
     * These two checks take a Context, so their answer can depend on device-side state as well as
     * on the organization.
     */
    boolean isTodoThemeTurnedOff(Context context);

    boolean shouldSuppressHomepageOnboarding(Context context);

    ArrayList<String> getSamlCookiesToPersist();

    String getSamlCookieDomain();

    String getCustomString(Context context, OrganizationCustomString customString);

    /**
     * Like getCustomString, with keyValues supplying the values to fill into the text.
     */
    String getFormattedCustomString(Context context, OrganizationCustomString customString, Map<String, String> keyValues);

    void loadHeaderImage(Context context, IImageLoaderListener listener);

    /**
     * Images load asynchronously, with the result reported to the listener; isDarkTheme selects
     * the logo variant.
     */
    void loadBrandLogo(Context context, IImageLoaderListener listener, boolean isDarkTheme);
}
