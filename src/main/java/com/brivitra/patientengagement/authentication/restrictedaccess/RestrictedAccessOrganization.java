/*
 * Wraps another IPEOrganization and forwards every call to it except two: feature checks, which
 * are answered from a name list fixed at construction, and the theme, which can be replaced. The
 * wrapped organization is never asked whether a feature is supported, so a feature it has reads as
 * unsupported here when the list lacks its name. The wrapped organization, theme and list are set
 * once in the constructor and not changed afterward.
 */
package com.brivitra.patientengagement.authentication.restrictedaccess;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The organization of a restricted-access session: the organization itself, with only the
 * features that the session's login granted.
 */
class RestrictedAccessOrganization implements IPEOrganization {
    /**
     * Receives every call this class does not answer itself, and getTheme falls back to it when no
     * theme was given, so it has to be non-null for those calls to work.
     */
    private final IPEOrganization organization;
    /**
     * Optional; null means getTheme returns the wrapped organization's theme.
     */
    private final IPETheme theme;
    /**
     * Holds SupportedFeature constant names such as "COVID_STATUS"; matching against them is exact
     * and case-sensitive.
     */
    private final List<String> supportedFeatures;

    RestrictedAccessOrganization(IPEOrganization organization, IPETheme theme, List<String> supportedFeatures) {
        this.organization = organization;
        this.theme = theme;
        // Copied so later changes to the caller's list do not change which features this session
        // has; a null list throws here.
        this.supportedFeatures = new ArrayList<>(supportedFeatures);
    }

    @Override
    public boolean isFeatureSupported(SupportedFeature feature) {
        // Compares by the constant's name(), so with a list of ["COVID_STATUS"] only
        // SupportedFeature.COVID_STATUS is true; a null feature throws.
        return supportedFeatures.contains(feature.name());
    }

    /**
     * The theme that the login was given, else the organization's.
     */
    @Override
    public IPETheme getTheme() {
        return theme != null ? theme : organization.getTheme();
    }

    @Override
    public String getIdentifier() {
        // From here down each method only forwards to the wrapped organization, including
        // identity, URLs, login options, SAML cookie settings, custom strings and image loading,
        // so in these respects the restricted session behaves like the full organization.
        return organization.getIdentifier();
    }

    @Override
    public String getWebsiteName() {
        return organization.getWebsiteName();
    }

    @Override
    public String getWebsiteBrandingUrl() {
        return organization.getWebsiteBrandingUrl();
    }

    @Override
    public String getBrandingBaseUrl() {
        return organization.getBrandingBaseUrl();
    }

    @Override
    public String getHeaderImageUrl() {
        return organization.getHeaderImageUrl();
    }

    @Override
    public String getLoginConfigUrl() {
        return organization.getLoginConfigUrl();
    }

    @Override
    public String getLoginPwLabel() {
        return organization.getLoginPwLabel();
    }

    @Override
    public boolean isBrandingFeatureEnabled() {
        return organization.isBrandingFeatureEnabled();
    }

    @Override
    public boolean hasPreloginBuild() {
        return organization.hasPreloginBuild();
    }

    @Override
    public boolean isPasscodeLoginAvailable() {
        return organization.isPasscodeLoginAvailable();
    }

    @Override
    public boolean isTodoThemeTurnedOff(Context context) {
        return organization.isTodoThemeTurnedOff(context);
    }

    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        return organization.shouldSuppressHomepageOnboarding(context);
    }

    @Override
    public ArrayList<String> getSamlCookiesToPersist() {
        return organization.getSamlCookiesToPersist();
    }

    @Override
    public String getSamlCookieDomain() {
        return organization.getSamlCookieDomain();
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString customString) {
        return organization.getCustomString(context, customString);
    }

    @Override
    public String getFormattedCustomString(Context context, OrganizationCustomString customString, Map<String, String> keyValues) {
        return organization.getFormattedCustomString(context, customString, keyValues);
    }

    @Override
    public void loadHeaderImage(Context context, IImageLoaderListener listener) {
        organization.loadHeaderImage(context, listener);
    }

    @Override
    public void loadBrandLogo(Context context, IImageLoaderListener listener, boolean isDarkTheme) {
        organization.loadBrandLogo(context, listener, isDarkTheme);
    }
}
