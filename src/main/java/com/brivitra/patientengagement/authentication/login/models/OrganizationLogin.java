package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.DefaultIconLoginMethod;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.LoginFeature;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginCache;
import com.brivitra.patientengagement.authentication.login.utilities.LoginActionHelper;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the information used on the login screen.
 */
public class OrganizationLogin {

    /**
     * The different types of login attempts that are made
     */
    public enum LoginAttemptType {
        /**
         * A standard UsernamePassword login attempt
         */
        UsernamePassword,
        /**
         * A biometric login attempt
         */
        Biometric,
        /**
         * A Passcode login attempt
         */
        Passcode,
        /**
         * A token login attempt
         */
        Token,
        /**
         * Any other login attempt type
         */
        Other
    }

    @SerializedName("Features")
    private List<LoginFeature> _features = new ArrayList<>();
    @SerializedName("Methods")
    private List<DefaultIconLoginMethod> _loginMethods = new ArrayList<>();
    @SerializedName("SupportFeatures")
    private List<LoginFeature> _supportFeatures = new ArrayList<>();

    /**
     * The JSON key contains a space and must match the stored data exactly, or cached values will
     * not load into this field.
     */
    @SerializedName("Link Color")
    private int _linkColor;
    @SerializedName("BannerType")
    private Banner.BannerType _bannerType;
    @SerializedName("BannerInformationColor")
    private int _bannerInformationalColor;
    @SerializedName("BannerWarningColor")
    private int _bannerWarningColor;
    @SerializedName("PrimaryColor")
    private int _primaryColor;
    @SerializedName("BackgroundColor")
    private int _backgroundColor;
    @SerializedName("StatusBarColor")
    private int _statusBarColor;
    @SerializedName("NeutralButtonColor")
    private int _neutralButtonColor;
    @SerializedName("NeutralButtonTextColor")
    private int _neutralButtonTextColor;
    @SerializedName("PositiveButtonColor")
    private int _positiveButtonColor;
    @SerializedName("PositiveButtonTextColor")
    private int _positiveButtonTextColor;
    @SerializedName("ShortText")
    private String _shortText;
    @SerializedName("LongText")
    private String _longText;
    @SerializedName("LongTextHtml")
    private boolean _longTextHtml;
    @SerializedName("BannerFeature")
    private LoginFeature _bannerFeature;
    @SerializedName("UsernameText")
    private String _usernameText;
    @SerializedName("BackgroundImageUrl")
    private String _backgroundImageUrl;
    @SerializedName("PasswordText")
    private String _passwordText;
    @SerializedName("OrgLoginLogoUrl")
    private String _orgLoginLogoUrl;
    @SerializedName("HasConfigData")
    private boolean _hasConfigData = false;
    @SerializedName("HasBrandingData")
    private boolean _hasBrandingData = false;

    // Transient fields are not serialized; they are set up in getInstance after the object is created.
    private transient LiveModel _preloginCovidLiveModel;
    private transient String _loadedDataForLanguage = null;
    private transient LoginAttemptType _lastAttemptType = LoginAttemptType.Other;
    private transient IAuthenticationComponentAPI.IPhonebookEntry _phonebook;


    /**
     * The constructor is private, so instances come only from getInstance or from Gson
     * deserialization.
     */
    private OrganizationLogin() {
    }

    /**
     * This is the primary way to create an instance of the OrganizationLogin class.
     *
     * @param context           The context used when setting up the OrgLogin instance
     * @param orgEntry          The entry that contains information about the specific organization that
     *                          is being presented
     * @param language          The language that is being used to aid in the pre-login data localization,
     *                          if necessary
     * @param keyboardListener  A listener that will be updated when the keyboard is opened or
     *                          closed
     * @return                  The instance of the OrgLogin class
     */
    public static OrganizationLogin getInstance(Context context, IAuthenticationComponentAPI.IPhonebookEntry orgEntry, String language,
                                                OrganizationLoginCache.KeyboardVisibilityListener keyboardListener) {
        // Attempt to load a cached OrganizationLogin info, or if one does not exist create
        // a new OrganizationLogin info to use.
        OrganizationLogin result = OrganizationLoginCache.loadCachedLogin(context, orgEntry.getEntryName(), language);
        // The cache lookup may return null, and a new empty instance is used in its place. Its
        // lists start empty and its colors are 0, so nothing here depends on the cache being
        // present.
        if (result == null) {
            result = new OrganizationLogin();
        }

        // Transient fields are not restored from the cache, so they are set here. This attaches
        // it to the entry:
        result._phonebook = orgEntry;
        // And this means it was loaded for no languages:
        result._loadedDataForLanguage = null;
        // And assume the last attempt was "other" until something is attempted:
        result._lastAttemptType = LoginAttemptType.Other;

        // Because the marker was just set to null, this call always reaches its load step when the
        // context is non-null and indexOfLogin does not return -1.
        result.ensureFullyLoaded(context, language, keyboardListener);
        return result;
    }

    /**
     * Adds the provided login feature to the login features that are considered for use by this
     * organization.
     *
     * @param feature The feature that is to be added to the list of available features
     */
    public void addLoginFeature(LoginFeature feature) {
        _features.add(feature);
    }

    /**
     * Adds the provided login method to the list of login methods considered for use by this
     * organization.
     *
     * @param method The method that is to be added to the list of available login methods
     */
    public void addLoginMethod(DefaultIconLoginMethod method) {
        _loginMethods.add(method);
    }

    /**
     * Adds the provided support feature to the list of support features that are considered for this
     * organization.
     *
     * @param feature The feature to be added to the list of available support features
     */
    public void addSupportFeature(LoginFeature feature) {
        _supportFeatures.add(feature);
    }

    /**
     * Returns if there are other login methods available
     *
     * @param context The current context within the application
     * @return True if there is at least one other login method available, false otherwise
     */
    public boolean areOtherLoginMethodsAvailable(Context context) {
        // Other login methods are available if the phonebook entry is visible
        if (getPhonebookEntry().isBiometricLoginAvailable(context)) {
            return true;
        }
        // ...or if the current phonebook entry is the default entry
        if (getPhonebookEntry().isDefault()) {
            return true;
        }
        // ...or if we have any login methods set
        if (getLoginMethods().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * This clears out any information set about the information banner on the login screen.
     */
    public void clearInfoBanner() {
        // Only the banner text and feature are cleared. The banner type, the banner colors and the
        // HTML flag are kept.
        _shortText = null;
        _longText = null;
        _bannerFeature = null;
    }

    /**
     * Clears out the list of login features. After calling this method, the logins feature list will
     * have a count of 0
     */
    public void clearLoginFeatures() {
        _features.clear();
    }

    /**
     * Clears out the list of login methods. After calling this method, the login methods list will
     * have a count of 0
     */
    public void clearLoginMethods() {
        _loginMethods.clear();
    }

    /**
     * Clears out the information in the following items:
     *  - InfoBanner
     *  - Login Features
     *  - Login Methods
     *  - Support Features
     */
    public void clearOutAllInfo() {
        // This clears the banner text and all three lists. Colors, text labels and the data flags
        // stay as they are.
        clearInfoBanner();
        clearLoginFeatures();
        clearLoginMethods();
        clearSupportFeatures();
    }

    /**
     * Clears out the list of support features. After calling this method, the support features list
     * will have a count of 0
     */
    public void clearSupportFeatures() {
        _supportFeatures.clear();
    }

    /**
     * This ensures that the current organization login object is fully loaded for the provided language
     * @param context           The context being used to load additional information
     * @param language          The language used for localization purposes
     * @param keyboardListener  A listener that is updated when the keyboard is opened or closed
     */
    public void ensureFullyLoaded(Context context, String language, OrganizationLoginCache.KeyboardVisibilityListener keyboardListener) {
        // Returns without loading when there is no context or when OrganizationLoginCache.indexOfLogin reports
        // -1 for this instance, so an object that index does not include never has its full data
        // fetched and keeps the language it was last marked with.
        if (context == null || OrganizationLoginCache.indexOfLogin(context, this) == -1) {
            return;
        }
        // A null language marker always triggers a load, and getInstance always resets the marker
        // to null, so every instance it returns has gone through this check once. A load runs
        // again when the marker is another language than the requested one.
        if (_loadedDataForLanguage == null || !_loadedDataForLanguage.equals(language)) {
            // The language is recorded before the load call, so a later call with the same
            // language does not repeat the load even if that load did not complete.
            _loadedDataForLanguage = language;
            OrganizationLoginCache.loadFullData(context, this, _phonebook, language, keyboardListener);
        }
    }

    /**
     * Gets the background color of the login screen as an integer representing an RGB color.
     */
    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Gets the background image, or null if no background image URL is set
     */
    public ICacheableImageDataSource getBackgroundImage() {
        // When the URL is null or empty, null is returned instead of an image source, so callers
        // must handle a missing background.
        if (StringUtils.isNullOrEmpty(_backgroundImageUrl)) {
            return null;
        }

        // The anonymous source reads the field each time it is asked, so a later
        // setBackgroundImageUrl changes what an existing source reports.
        return new ICacheableImageDataSource() {
            @Override
            public String getImageURL() {
                return _backgroundImageUrl;
            }
        };
    }

    /**
     * Gets the informational (or general) color of the information banner
     */
    public int getBannerInformationalColor() {
        return _bannerInformationalColor;
    }

    /**
     * Gets the warning color of the information banner
     */
    public int getBannerWarningColor() {
        return _bannerWarningColor;
    }

    /**
     * Gets the text of the informational banner that should be displayed on screen
     * @param context   The context used to aid in the generation of the informational text
     * @return          The string containing the informational banner text
     */
    public String getInfoBannerText(Context context) {
        // Maximum banner characters permitted is 100 return first 100 with ellipses
        if (_shortText != null && _shortText.length() > 100) {
            return context.getResources().getString(R.string.wp_ellipsize_long_banner, _shortText.substring(0, 100));
        } else {
            return _shortText;
        }
    }

    /**
     * Gets the type of login attempt that was most recently made
     */
    public LoginAttemptType getLastAttemptType() {
        return _lastAttemptType;
    }

    /**
     * Get the link color to the informational banner in the login feature area
     */
    public int getLinkColor() {
        return _linkColor;
    }

    /**
     * Gets the list of available login features
     */
    public List<LoginFeature> getLoginFeatures() {
        // The live internal list is returned, so changes made by callers change this object's
        // feature set.
        return _features;
    }

    /**
     * Gets the list of available login methods
     */
    public List<DefaultIconLoginMethod> getLoginMethods() {
        // The live internal list is returned. areOtherLoginMethodsAvailable counts this same list.
        return _loginMethods;
    }

    /**
     * Gets the link to find more information for the information banner on the login screen
     */
    public String getMoreInfoEpicHttp() {
        //First check if BannerFeature exist and if so use this URI.
        if (_bannerFeature != null && !StringUtils.isNullOrEmpty(_bannerFeature.getUri())) {
            return _bannerFeature.getUri();
        }

        try {
            if (!StringUtils.isNullOrEmpty(_longText)) {
                // The long text is URL-encoded as UTF-8 so that spaces, ampersands and equals
                // signs cannot break the single query parameter. For example, "a b&c" becomes
                // "a+b%26c".
                String encoded = URLEncoder.encode(_longText, "UTF-8");

                String path = LoginActionHelper.TEXT_PATH;
                // HTML long text is sent to a different path from plain text. The query parameter
                // name is the same for both.
                if (_longTextHtml) {
                    path = LoginActionHelper.HTML_PATH;
                }

                String ret = LoginActionHelper.BASE_URL + path + "?" + LoginActionHelper.PARAM_NAME + "=" + encoded;
                return ret;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // An empty string means there is no link. This happens when there is no usable banner URI
        // and no long text.
        return "";
    }

    /**
     * Gets the color for a neutral button
     */
    public int getNeutralButtonColor() {
        return _neutralButtonColor;
    }

    /**
     * Gets the color for the text of a neutral button
     */
    public int getNeutralButtonTextColor() {
        return _neutralButtonTextColor;
    }

    /**
     * Gets the id (internal name) of the organization
     */
    public String getOrgId() {
        // This throws if _phonebook is null. getInstance always sets it, but the private
        // constructor alone does not.
        return _phonebook.getEntryName();
    }

    /**
     * Gets the image from the organization that will be displayed as a logo on the login screen
     * @param context   The context used to aid in the loading/retrieval of the logo image
     * @return          The image data source for the organization logo
     */
    public IImageDataSource getOrgLogo(Context context) {
        // In a branded app, if this organization matches the application's organization and no
        // custom logo URL is set, use the locally stored branding image.
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // All four conditions must hold before the bundled branding drawable is used. If any one
        // fails, the phonebook logo or the URL source below is chosen.
        if (applicationAPI != null && applicationAPI.isBrandedApp() && getOrgId().equals(applicationAPI.getServerOrganizationId(context)) && StringUtils.isNullOrEmpty(_orgLoginLogoUrl)) {
            return new LocalImageDataSource(context, R.drawable.branding_login_banner);
        } else if (_phonebook != null && StringUtils.isNullOrEmpty(_orgLoginLogoUrl) && _phonebook.getBanner() != null) {
            // Defer to the logo in the phonebook entry if we have no custom logo URL
            return new LocalImageDataSource(new BitmapDrawable(_phonebook.getBanner()));
        } else {
            // This branch is also reached when the URL is empty and there is no phonebook logo, so
            // the returned source can report an empty or null URL.
            return new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return _orgLoginLogoUrl;
                }
            };
        }
    }

    /**
     * Gets the word or phrase to be displayed before the password text box
     */
    public String getPasswordText(Context context) {
        // If no password text is specified, use the default one.
        if (StringUtils.isNullOrEmpty(_passwordText)) {
            return context.getResources().getString(R.string.wp_login_password);
        } else {
            return _passwordText;
        }
    }

    /**
     * Get the organization entry from the phonebook that the information is pertinent to
     */
    public IAuthenticationComponentAPI.IPhonebookEntry getPhonebookEntry() {
        return _phonebook;
    }

    /**
     * Gets the color for buttons with a solid background of this color
     */
    public int getPositiveButtonColor() {
        return _positiveButtonColor;
    }

    /**
     * Gets the color for the text of buttons with a solid background of another color
     */
    public int getPositiveButtonTextColor() {
        return _positiveButtonTextColor;
    }

    /**
     * Gets the live model for the COVID prelogin link
     */
    public LiveModel getPreloginCovidLiveModel() {
        return _preloginCovidLiveModel;
    }

    /**
     * Gets the primary organization color
     */
    public int getPrimaryColor() {
        return _primaryColor;
    }

    /**
     * Gets the color for the top status bar
     */
    public int getStatusBarColor() {
        return _statusBarColor;
    }

    /**
     * Gets the list of available support features to present
     */
    public List<LoginFeature> getSupportFeatures() {
        // The live internal list is returned. hasSupportOptions counts this same list.
        return _supportFeatures;
    }

    /**
     * Gets the word or phrase to be displayed before the username text box
     */
    public String getUsernameText(Context context) {
        // Null or empty text falls back to the localized default label.
        if (StringUtils.isNullOrEmpty(_usernameText)) {
            return context.getResources().getString(R.string.wp_login_username);
        } else {
            return _usernameText;
        }
    }

    /**
     * Gets whether the org login has custom branding data
     */
    public boolean hasBrandingData() {
        return _hasBrandingData;
    }

    /**
     * Gets whether it has configuration data or not
     */
    public boolean hasConfigData() {
        return _hasConfigData;

    }

    /**
     * Gets whether it has an information banner or not
     */
    public boolean hasInfoBanner() {
        return !StringUtils.isNullOrEmpty(_shortText);
    }

    /**
     * Gets whether it has more info or not
     */
    public boolean hasMoreInfo() {
        // This is true when a banner feature exists, even if its URI is empty. In that case
        // getMoreInfoEpicHttp may still return the long-text link or an empty string.
        return !StringUtils.isNullOrEmpty(_longText) || _bannerFeature != null;
    }

    /**
     * Gets whether it has support options or not
     */
    public boolean hasSupportOptions() {
        if (getSupportFeatures().size() > 0) {
            return true;
        } else if (getPhonebookEntry().hasSupportInfo()) {
            return true;
        }
        return false;
    }

    /**
     * Gets whether it should display as a warning banner
     */
    public boolean isBannerWarning() {
        // A null banner type is treated as informational, not as a warning.
        if (_bannerType == Banner.BannerType.WARNING) {
            return true;
        }
        return false;
    }

    /**
     * Sets the background color
     * @param bgColor   This is the RGB integer representation of the desired color
     */
    public void setBackgroundColor(int bgColor) {
        this._backgroundColor = bgColor;
    }

    /**
     * Sets the URL for the background image on the login screen
     * @param bgImageUrl    A URL (not a path)
     */
    public void setBackgroundImageUrl(String bgImageUrl) {
        this._backgroundImageUrl = bgImageUrl;
    }

    /**
     * Sets the informational color that will be displayed in the information banner in the login feature area
     * @param bannerBgColor     This is the RGB integer representation of the desired color
     */
    public void setBannerInformationalColor(int bannerBgColor) {
        _bannerInformationalColor= bannerBgColor;
    }

    /**
     * Sets the type of banner that will be displayed in the login feature area
     * @param bannerType    The type of information
     */
    public void setBannerType(Banner.BannerType bannerType) {
        _bannerType = bannerType;
    }

    /**
     * Sets the warning color that will be displayed in the information banner in the login feature area
     * @param bannerWarningColor    This is the RGB integer representation of the desired color
     */
    public void setBannerWarningColor(int bannerWarningColor) {
        _bannerWarningColor= bannerWarningColor;
    }

    /**
     * Sets the org login branding data flag
     * @param hasBrandingData   True to indicate that it does have branding data, False otherwise
     */
    public void setHasBrandingData(boolean hasBrandingData) {
        this._hasBrandingData = hasBrandingData;
    }

    /**
     * Sets the org login configuration flag (True if it has configuration settings, False otherwise)
     * @param hasConfigData     True to indicate that it has configuration data, False otherwise
     */
    public void setHasConfigData(boolean hasConfigData) {
        this._hasConfigData = hasConfigData;
    }

    /**
     * Sets the login feature used to present a more detailed information banner
     * @param feature   This is the login feature that contains the URI for the link
     */
    public void setInfoBannerFeature(LoginFeature feature) {
        _bannerFeature = feature;
    }

    /**
     * Sets the more detailed information text for the informational banner in the login feature area
     * @param longText The text for the detailed information (could also be an HTML formatted string)
     * @param isHtml    True if the long text is an HTML formatted string, False otherwise
     */
    public void setInfoBannerLongText(String longText, boolean isHtml) {
        _longText = longText;
        _longTextHtml = isHtml;
    }

    /**
     * Sets the short version of the informational banner in the login feature area
     * @param shortText The text that is displayed in the non-expanded version
     */
    public void setInfoBannerShortText(String shortText) {
        _shortText = shortText;
    }

    /**
     * Sets the last attempt type that was made as a login or pre-login attempt.
     * @param attemptType This is the last login attempt that was made
     */
    public void setLastAttemptType(OrganizationLogin.LoginAttemptType attemptType) {
        _lastAttemptType = attemptType;
    }

    /**
     * Sets the color for links in information areas
     * @param linkColor     This is the RGB integer representation of the desired color
     */
    public void setLinkColor(int linkColor) {
        _linkColor = linkColor;
    }

    /**
     * Sets the color for a neutral button
     * @param backgroundColor   The background color of the button
     */
    public void setNeutralButtonColor(int backgroundColor) {
        _neutralButtonColor = backgroundColor;
    }

    /**
     * Sets the text color for a neutral button
     * @param textColor The text color of the button
     */
    public void setNeutralButtonTextColor(int textColor) {
        _neutralButtonTextColor = textColor;
    }

    /**
     * Sets the URL for the organization logo image on the login screen
     * @param orgLoginLogo    A URL (not a path)
     */
    public void setOrgLoginLogo(String orgLoginLogo) {
        this._orgLoginLogoUrl = orgLoginLogo;
    }

    /**
     * Sets the word or phrase to be displayed before the password text box
     */
    public void setPasswordText(String passwordText) {
        this._passwordText = passwordText;
    }

    /**
     * Sets the color for a positive button that has a solid color
     * @param backgroundColor   The background color of the button
     */
    public void setPositiveButtonColor(int backgroundColor) {
        _positiveButtonColor = backgroundColor;
    }

    /**
     * Sets the text color for a positive button that has a solid color
     * @param textColor The text color of the button
     */
    public void setPositiveButtonTextColor(int textColor) {
        _positiveButtonTextColor = textColor;
    }

    /**
     * Sets the live model used for the prelogin link.
     * @param liveModel The live model for the COVID prelogin link
     */
    public void setPreloginCovidLiveModel(LiveModel liveModel) {
        _preloginCovidLiveModel = liveModel;
    }

    /**
     * Sets the primary color to use in the parent organizations color scheme for most of the color in
     * the login screen
     * @param context   The context used to aid in the resolution of the color
     * @param color     The color of organizations primary color in the login screen
     */
    public void setPrimaryColor(Context context, int color) {
        // White would not show on the login screen's white fields, so wp_SubtleTextColor is stored
        // in its place; any other color is stored as given.
        if (color != ColorUtil.resolveColor(context, com.brivitra.patientengagement.core.R.color.wp_White))
            this._primaryColor = color;
        else {
            this._primaryColor = context.getResources().getColor(R.color.wp_SubtleTextColor);
        }
    }

    /**
     * Sets this color as the color for the top most status bar
     * @param statusBarColor    This is the RGB integer representation of the desired color
     */
    public void setStatusBarColor(int statusBarColor) {
        _statusBarColor = statusBarColor;
    }

    /**
     * Sets the word or phrase to be displayed before the username text box
     */
    public void setUsernameText(String usernameText) {
        this._usernameText = usernameText;
    }
}
