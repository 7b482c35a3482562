/*
 * Describes one organization's server entry, which can be filled from phonebook XML by parse, from
 * the branded app's resources by fromBranding, from the stored custom server URL by
 * createCustomServer, or from a Parcel. Many option-backed values, such as recovery URLs, colors,
 * allowed hosts and login flags, are derived from the options map on first read and then cached in
 * fields. The options must therefore be loaded before those getters run. Two static fields,
 * cachedInstance and overrideServerUrl, are shared by all instances, and setting the override
 * clears the cache. Saved usernames, the save-username flag and the SAML flag live in shared
 * preferences under keys built from the organization ID, and feature checks and the brand logo
 * read the current session store.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceRegistrar;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.PersonColorScheme;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.OverrideSettings;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DrawableLoader;
import epic.mychart.android.library.utilities.ActionBarUtil;
import epic.mychart.android.library.utilities.ServerSettings;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents a MyChart web server.
 */
public class WebServer implements IParcelable, IPEOrganization, IPETheme, IAuthenticationComponentAPI.IPhonebookEntry {
    /**
     * Returned by getIdentifier, getEntryName and getEntryId. It also forms the suffix of each
     * per-organization preference key, and it is the only value that equals and hashCode compare.
     */
    private String organizationId;
    private String organizationName;
    private String brandName;
    private String loginUrl;
    private String imageHandle;
    private String loginIdLabel;
    private String loginPwLabel;
    /**
     * Kept in step with locationArray by setLocations, which is the only place either is assigned
     * outside field defaults.
     */
    private String locations;
    /**
     * Null means not yet derived; getCustomLoginUrl(Context) fills it from the ANDROIDCUSTOMLOGIN
     * option, and fromBranding assigns it directly from a resource.
     */
    private String customLoginUrl;
    private String[] locationArray;
    private String brandLogoUrl;
    /**
     * Keys are upper-case option names such as SIGNUPURL or THEMECOLOR. parse adds entries to this
     * map, while setOptions and the Parcel constructor replace it; most lazy getters below read
     * from it.
     */
    private HashMap<String, String> options = new HashMap<>();
    private boolean useNewHomepage = false;
    private boolean loadHomepageMenus = true;
    /**
     * Together with usernameRecoveryUrl, signupUrl and loginImageUrl, null means not computed yet;
     * once computed, an empty string records that the option was absent.
     */
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    private String signupUrl;
    private String loginImageUrl;
    /**
     * Zero doubles as "not computed", so getLoginBgColor parses the option again on every call if
     * the parsed color is itself 0.
     */
    private int loginBgColorValue = 0;
    /**
     * Filled once from the pipe-separated MNEMONICS option by getMnemonics and only read by
     * searchRank.
     */
    private String[] mnemonicsCache;
    private Bitmap banner;
    private Bitmap headerBackground;
    private Bitmap headerBackgroundImage;
    private Bitmap actionBarLogo;
    /**
     * Null until getDefaultColor first runs; afterwards it holds the parsed option or 0.
     */
    private Integer defaultColor;
    /**
     * Holds the raw option text, not a boolean; the string is interpreted on each call to
     * isSecondaryLoginDisabled.
     */
    private String disableSecondaryLogin;
    private String disableUsernamePasswordLogin;

    /**
     * Starts empty and is filled from the SAMLLOGINCOOKIESTOPERSIST option whenever it is still
     * empty on a read.
     */
    private ArrayList<String> samlCookiesToPersist = new ArrayList<>();
    private String samlCookieDomain;
    private boolean turnOffArCard = false;
    private String websiteBrandingUrl;
    private String loginConfigUrl;
    private String supportPhoneNumber;
    private String supportEmailAddress;
    private String faqUrl;

    private MyChartBrandingConfiguration brandingConfiguration = new MyChartBrandingConfiguration();
    /**
     * Same zero-means-unset rule as loginBgColorValue; fromBranding presets it from a color
     * resource.
     */
    private int themeColorValue = 0;
    private ArrayList<String> extraStrings = new ArrayList<>();
    private boolean hasPreloginBuild;
    /**
     * The username last seen by needsRefresh; null until the first call. writeToParcel does not
     * write it.
     */
    private transient String shownUsername;
    private String websiteName;
    /**
     * Null until getAllowedHosts builds it from options; fromBranding sets it straight from a
     * string-array resource.
     */
    private ArrayList<String> allowedHosts;

    /**
     * Only assigned by parse and createCustomServer; getCountry substitutes "US" while it is null
     * or empty.
     */
    private String country;

    /**
     * The branded server built by fromBranding, reused on later calls until setServerUrlOverride
     * clears it.
     */
    private static WebServer cachedInstance = null;
    /**
     * When non-empty, takes priority over every other source in resolveServerUrl.
     */
    private static String overrideServerUrl = null;

    /**
     * The class implements the theme interface itself, so the organization serves as its own
     * theme.
     */
    @Override
    public IPETheme getTheme() {
        return this;
    }

    /**
     * Which value applies is decided by getCustomServerTypeForUrl from the stored custom server
     * URL.
     */
    public enum CustomServerType {
        CUSTOM_SERVER_NONE,         // MyC is not configured to use a custom server
        CUSTOM_SERVER_WEBSERVER,    // MyC is configured to talk to a specified WebServer URL
        CUSTOM_SERVER_PHONEBOOK     // MyC is configured to download a specified phonebook URL and choose a WebServer from a list
    }

    public boolean shouldLoadHomepageMenus() {
        return loadHomepageMenus;
    }

    /**
     * @return True if this organization has a custom login URL.
     */
    boolean hasCustomLoginUrl(Context context) {
        // Goes through the context-taking getter, so the first call also fills the cached
        // customLoginUrl field.
        return !StringUtils.isNullOrEmpty(getCustomLoginUrl(context));
    }

    /**
     * Creates a new, empty {@link WebServer} object.
     */
    public WebServer() {

    }


    /**
     * Gets the name of the MyChart server as displayed in the server list.
     */
    public String getName() {
        return organizationName;
    }

    /**
     * Gets the identifier for the MyChart server.
     */
    @Override
    public String getIdentifier() {
        return organizationId;
    }

    /**
     * Sets the identifier for the MyChart server.
     */
    public void setOrganizationId(String organizationid) {
        this.organizationId = organizationid;
    }

    /**
     * Sets the name as it will be displayed in the server list.
     */
    private void setOrganizationName(String orgName) {
        this.organizationName = orgName;
    }

    /**
     * Gets the country in which this organization is located. By default, it is assumed to reside in the US.
     */
    @Override
    public String getCountry() {
        // A parsed or assigned empty country is treated the same as a missing one.
        if (!StringUtils.isNullOrEmpty(country)) {
            return country;
        }

        return "US";
    }

    /**
     * Sets the country in which this organization is located. See {@link #getCountry} for more information.
     */
    private void setCountry(String ctry) {
        this.country = ctry;
    }

    /**
     * Gets a comma-delimited list of locations where this organization has services.
     */
    @Override
    public String getLocations() {
        return locations;
    }

    /**
     * Sets the list of locations where this organization has services.
     */
    private void setLocations(String locs) {
        // For example "Springfield, Shelbyville ,Ogdenville" keeps the raw string in locations and
        // gives the array ["Springfield", "Shelbyville", "Ogdenville"]; null or empty input stores
        // "" and a null array.
        if (!StringUtils.isNullOrEmpty(locs)) {
            locations = locs;
            locationArray = locations.split(",");
            for (int i = 0, size = locationArray.length; i < size; ++i) {
                locationArray[i] = locationArray[i].trim();
            }
        } else {
            locations = "";
            locationArray = null;
        }
    }

    /**
     * Gets the array of locations in which this organization has services.
     */
    public String[] getLocationArray() {
        return locationArray;
    }

    /**
     * Gets the banner image displayed on the login screen.
     */
    @Override
    public Bitmap getBanner() {
        return banner;
    }

    /**
     * Sets the banner image displayed on the login screen in the Android app.
     */
    public void setBanner(Bitmap image) {
        this.banner = image;
    }

    /**
     * Sets the image handle to use in the My Chart login. Relative handles are resolved against the custom server URL.
     */
    private void setImageHandle(String iHandle) {
        // A handle starting with "./" gets the scheme and host of the stored custom server URL
        // when that URL points at a phonebook; other handles are stored as given.
        imageHandle = resolveUrl(iHandle);
    }


    /**
     * Gets the image handle to use in the My Chart login.
     */
    public String getImageHandle() {
        return imageHandle;
    }

    /**
     * Gets the URL that can be used to obtain the main login page for this organization.
     */
    @Override
    public String getUrl() {
        // The stored URL is passed through ServerSettings.normalizeUrl on each read; a null URL
        // yields "" rather than null.
        if (loginUrl != null) {
            return ServerSettings.normalizeUrl(loginUrl);
        }

        return "";
    }

    /**
     * Sets the URL for the organization's My Chart login. This URL may be either a relative (starting with ./) or
     * an absolute address.
     */
    private void setLoginUrl(String url) {
        // Relative URLs are only rewritten in phonebook mode; see resolveUrl.
        loginUrl = resolveUrl(url);
    }

    /**
     * Gets the URL for the public website for this My Chart org.
     */
    @Override
    public String getWebsiteBrandingUrl() {
        return websiteBrandingUrl;
    }

    /**
     * Sets the URL for the public website for this My Chart org.
     */
    private void setWebsiteBrandingUrl(String url) {
        websiteBrandingUrl = url;
    }

    /**
     * Gets the name of the website for this organization.
     */
    @Override
    public String getWebsiteName() {
        return websiteName;
    }

    /**
     * Sets the name of the website for this organization
     */
    private void setWebsiteName(String webName) {
        this.websiteName = webName;
    }

    /**
     * Gets the username field label for this organization's MyChart login.
     */
    @Override
    public String getLoginIdLabel() {
        return loginIdLabel;
    }

    /**
     * Gets the password field label for this organization's MyChart login.
     */
    @Override
    public String getLoginPwLabel() {
        return loginPwLabel;
    }

    /**
     * Gets the username field label, or the default label if none is set.
     */
    public String getLoginIdLabelOrDefault(Context context) {
        // Falls back to the localized resource string when the server sent no label or an empty
        // one.
        if (StringUtils.isNullOrEmpty(loginIdLabel)) {
            return context.getString(R.string.wp_login_username);
        }
        return loginIdLabel;
    }

    /**
     * Gets the password field label, or the default label if none is set.
     */
    public String getLoginPwLabelOrDefault(Context context) {
        if (StringUtils.isNullOrEmpty(loginPwLabel)) {
            return context.getString(R.string.wp_login_password);
        }
        return loginPwLabel;
    }

    /**
     * Sets the username field label for this organization's MyChart login.
     */
    private void setLoginIdLabel(String loginIdLbl) {
        loginIdLabel = loginIdLbl;
    }

    /**
     * Sets the password field label for this organization's MyChart login.
     */
    private void setLoginPwLabel(String loginPwLbl) {
        loginPwLabel = loginPwLbl;
    }

    Bitmap getHeaderBackground() {
        return headerBackground;
    }

    void setHeaderBackground(Bitmap headerBackground) {
        this.headerBackground = headerBackground;
    }

    public Bitmap getHeaderBackgroundImage(Context context) {
        // Loaded once from the drawable resource and kept; the cast assumes the resource decodes
        // to a BitmapDrawable.
        if (headerBackgroundImage == null) {
            headerBackgroundImage = ((BitmapDrawable) DrawableLoader.getDrawable(context, R.drawable.branding_header_background)).getBitmap();
        }

        return headerBackgroundImage;
    }

    /**
     * Returns the MyChart brand name of this organization.
     */
    @Override
    public String getBrandName() {
        return brandName;
    }

    /**
     * Returns the FAQ URL of this organization.
     */
    @Override
    public String getFaqUrl() {
        return faqUrl;
    }


    /**
     * Returns the support phone number of this organization.
     */
    @Override
    public String getSupportPhoneNumber() {
        return supportPhoneNumber;
    }

    /**
     * Returns the support email address of this organization.
     */
    @Override
    public String getSupportEmailAddress() {
        return supportEmailAddress;
    }



    private void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public Integer getDefaultColor() {
        if (defaultColor == null) {
            // The option is parsed as a decimal integer by Integer.valueOf, so "42" gives 42; with
            // no DEFAULTCOLOR key the cached value is 0.
            defaultColor = getOptions().containsKey("DEFAULTCOLOR") ? Integer.valueOf(getOptions().get("DEFAULTCOLOR")) : Integer.valueOf(0);
        }

        return defaultColor;
    }


    public static void setServerUrlOverride(String serverUrl) {
        // When overriding is disabled the call is ignored and both the override and the cache stay
        // as they were.
        if (OverrideSettings.isServerOverrideDisabled()) {
            return;
        }

        overrideServerUrl = serverUrl;
        // Clearing the cache makes the next fromBranding call rebuild the server so its login URL
        // picks up the new override.
        cachedInstance = null;
    }

    public static String getServerUrl(Context context) {
        return resolveServerUrl(context);
    }

    public static String resolveServerUrl(Context context) {
        // Resolution order: a non-empty override first, then the stored custom URL only when it
        // names a single server, else the Branding_URL resource. In phonebook mode the resource
        // URL is used, because the stored URL is a list, not a server.
        if (!StringUtils.isNullOrEmpty(overrideServerUrl)) {
            return overrideServerUrl;
        }

        if (getCustomServerType() == CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl);
        } else {
            return context.getString(R.string.Branding_URL).trim();
        }
    }

    private static CustomerSearchRank matchRank(String text, String matchAgainst) {
        // Ranks how search text meets one field: a multi-word phrase found whole wins first, then
        // the first word found as a whole word, then as a substring.
        if (StringUtils.isNullOrEmpty(text) || StringUtils.isNullOrEmpty(matchAgainst)) {
            return CustomerSearchRank.NO_MATCH;
        }

        String[] splitText = text.split(" ");
        // Only searches with at least one space can rank EXACT_MATCH. "north valley" against
        // "North Valley Clinic" is exact, while the single word "north" against "North" can at
        // best be FULL_WORD_MATCH.
        if (splitText.length != 1 && matchAgainst.toUpperCase(Locale.US).contains(text.toUpperCase(Locale.US))) {
            return CustomerSearchRank.EXACT_MATCH;
        }

        // Words are tried in order, and each word is checked for a full-word match before a
        // substring match. So "val north" against "North Valley" returns PARTIAL_WORD_MATCH from
        // "VAL" without reaching "NORTH".
        for (String word : text.toUpperCase(Locale.US).split(" ")) {
            // The search word is user input, so it is matched literally
            String pattern = "(?i)\\b" + Pattern.quote(word) + "\\b";
            if (Pattern.compile(pattern).matcher(matchAgainst).find()) {
                return CustomerSearchRank.FULL_WORD_MATCH;
            }
            // The comparison is case-insensitive because both sides are upper-cased with the US
            // locale.
            if (matchAgainst.toUpperCase(Locale.US).contains(word)) {
                return CustomerSearchRank.PARTIAL_WORD_MATCH;
            }
        }

        return CustomerSearchRank.NO_MATCH;
    }

    /**
     * Returns the custom server type. Requires a MyChartManager instance.
     */
    public static CustomServerType getCustomServerType() {
        // If the manager singleton cannot be obtained, any exception is taken to mean no custom
        // server, so this never throws for that reason.
        MyChartManager myChartManager;
        try {
            myChartManager = MyChartManager.getMyChartManager();
        } catch (Exception e) {
            return CustomServerType.CUSTOM_SERVER_NONE;

        }
        if (!myChartManager.isCustomServerEnabled()) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        // With custom servers enabled, the mode follows the shape of the stored URL alone.
        return getCustomServerTypeForUrl(SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl));
    }

    public static CustomServerType getCustomServerTypeForUrl(String url) {
        if (StringUtils.isNullOrEmpty(url)) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        // Decided by the last path segment: a path ending in "list.XML" gives PHONEBOOK because
        // the check lower-cases first, a path ending in "app" gives WEBSERVER, and a null or empty
        // URL gives NONE.
        String potentialFilename = Uri.parse(url).getLastPathSegment();
        if (!StringUtils.isNullOrEmpty(potentialFilename) && potentialFilename.toLowerCase(Locale.US).endsWith(".xml")) {
            return CustomServerType.CUSTOM_SERVER_PHONEBOOK;
        }

        return CustomServerType.CUSTOM_SERVER_WEBSERVER;
    }


    private void setLoadHomepageMenus(boolean load) {
        loadHomepageMenus = load;
    }

    public int getLoginBgColor() {
        // A missing option falls back to Color.WHITE, which is non-zero, so the default is
        // computed only once.
        if (loginBgColorValue == 0) {
            if (getOptions().containsKey("LOGINBGCOLOR")) {
                loginBgColorValue = ActionBarUtil.parseColor(getOptions().get("LOGINBGCOLOR"));
            } else {
                loginBgColorValue = Color.WHITE;
            }
        }
        return loginBgColorValue;
    }

    public int getThemeColor() {
        // Same lazy rule as getLoginBgColor; setBrandingConfiguration reads this value to seed the
        // configuration's theme color.
        if (themeColorValue == 0) {
            if (getOptions().containsKey("THEMECOLOR")) {
                themeColorValue = ActionBarUtil.parseColor(getOptions().get("THEMECOLOR"));
            } else {
                themeColorValue = Color.WHITE;
            }
        }
        return themeColorValue;
    }

    private String[] getMnemonics() {
        if (mnemonicsCache == null) {
            // "ABC|DEF" splits into ["ABC", "DEF"]; a missing option gives a single empty string,
            // which matchRank always ranks NO_MATCH.
            mnemonicsCache = getOptions().containsKey("MNEMONICS") ? getOptions().get("MNEMONICS").split("\\|") : new String[]{""};
        }

        return mnemonicsCache;
    }

    /**
     * Sets a collection of keys and values for accessing optional data on the server. These
     * include custom login boxes, custom login images, etc.
     */
    private void setOptions(HashMap<String, String> opts) {
        // Values already cached from the previous map, such as recovery URLs or colors, are not
        // recomputed after the map is replaced.
        options = opts;
    }

    private void setUseNewHomepage(boolean use) {
        useNewHomepage = use;
    }

    /**
     * Gets a collection of keys and values for accessing optional data on the server. These
     * include custom login boxes, custom login images, etc.
     */
    public HashMap<String, String> getOptions() {
        return options;
    }

    public boolean isUseNewHomepage() {
        return useNewHomepage;
    }

    public void setTurnOffArCard(boolean turnOffArCard) {
        this.turnOffArCard = turnOffArCard;
    }

    public void setTurnOffArCardFromString(String booleanString) {
        // Boolean.parseBoolean is true only for "true" in any case, so "1" turns the card on; null
        // or empty leaves the current value.
        if (StringUtils.isNullOrEmpty(booleanString)) {
            return;
        }
        setTurnOffArCard(Boolean.parseBoolean(booleanString));
    }

    public boolean isTurnOffArCard() {
        return turnOffArCard;
    }

    private void parseUseNewHomepage(String anUseNewHomepage) {
        // Same parsing rule as setTurnOffArCardFromString: only "true", ignoring case, enables the
        // new home page.
        if (StringUtils.isNullOrEmpty(anUseNewHomepage)) {
            return;
        }
        setUseNewHomepage(Boolean.parseBoolean(anUseNewHomepage));
    }

    /**
     * Gets the URL for the HTML login page for this organization.
     */
    public String getCustomLoginUrl(Context context) {
        // Derived once from the option, with "" when absent, and resolved against the custom
        // server for "./" paths.
        if (customLoginUrl == null) {
            customLoginUrl = getOptions().containsKey("ANDROIDCUSTOMLOGIN") ? getOptions().get("ANDROIDCUSTOMLOGIN") : "";
            customLoginUrl = resolveUrl(customLoginUrl);
        }
        // For organizations flagged as SAML logins, each call rebuilds the URL with the current
        // passcode and biometric registration state. The cached field itself stays unchanged.
        if (!isSamlLogin(organizationId)) {
            return customLoginUrl;
        }
        return appendPasscodeParams(context, customLoginUrl);
    }

    // Returns true if the current server specified in SessionStore matches the given org ID. Supports nested org IDs and multiple
    // IDs separated by dashes, and will return true if orgId is null or empty.
    public static boolean isCurrentOrganization(String orgId) {
        // With orgId "ORG", a current server "ORG" or "ORG-2" matches, but "ORG2" does not,
        // because the prefix test includes the dash.
        WebServer currentServer = SessionStore.getServer();

        if (currentServer == null) {
            return false;
        } else if (StringUtils.isNullOrEmpty(orgId)) {
            return true;
        } else {
            String serverId = SessionStore.getServer().getEntryName();
            return serverId.equals(orgId) || serverId.startsWith(orgId + "-");
        }
    }

    /**
     * Gets the URL for the password recovery web workflow for this organization.
     */
    public String getPasswordRecoveryUrl() {
        // Reads the field directly rather than through getOptions, so the same map is used either
        // way.
        if (passwordRecoveryUrl == null) {
            passwordRecoveryUrl = options.containsKey("PASSWORDRECOVERYURL") ? options.get("PASSWORDRECOVERYURL") : "";
            passwordRecoveryUrl = resolveUrl(passwordRecoveryUrl);
        }

        return passwordRecoveryUrl;
    }

    /**
     * Gets the URL for the username recovery web workflow for this organization.
     */
    public String getUsernameRecoveryUrl() {
        if (usernameRecoveryUrl == null) {
            usernameRecoveryUrl = options.containsKey("USERNAMERECOVERYURL") ? options.get("USERNAMERECOVERYURL") : "";
            usernameRecoveryUrl = resolveUrl(usernameRecoveryUrl);
        }

        return usernameRecoveryUrl;
    }

    /**
     * Gets the URL for the account signup web workflow for this organization.
     */
    public String getSignupUrl() {
        if (signupUrl == null) {
            signupUrl = options.containsKey("SIGNUPURL") ? options.get("SIGNUPURL") : "";
            signupUrl = resolveUrl(signupUrl);
        }

        return signupUrl;
    }

    /**
     * Gets the login image URL for this organization.
     */
    @Override
    public String getLoginImageUrl() {
        if (loginImageUrl == null) {
            // Without a LOGINIMAGEURL option, the already resolved image handle is reused as the
            // login image URL.
            loginImageUrl = getOptions().containsKey("LOGINIMAGEURL") ? getOptions().get("LOGINIMAGEURL") : getImageHandle();
            loginImageUrl = resolveUrl(loginImageUrl);
        }

        return loginImageUrl;
    }

    /**
     * Gets the image handle to be used for the brand logo image
     * @return Brand logo URL
     */
    public String getBrandLogoUrl() {
        if (brandLogoUrl == null) {
            // The option value is cached once, but the override below is evaluated on every call.
            brandLogoUrl = getOptions().containsKey("BRANDLOGOURL") ? getOptions().get("BRANDLOGOURL") : "";
        }
        // Calls SessionStore.getUser() without a null check, so this requires a logged-in user
        // whenever the branding base URL is set.
        if (!StringUtils.isNullOrEmpty(getBrandingConfiguration().getBaseUrl()) && (!StringUtils.isNullOrEmpty(SessionStore.getUser().getBannerLogoFileName()))) {
            // When both a branding base URL and the user's banner file name are non-empty, the
            // logo URL becomes their plain concatenation, and that replaces the cached option
            // value.
            brandLogoUrl = getBrandingConfiguration().getBaseUrl() + SessionStore.getUser().getBannerLogoFileName();
        }
        return brandLogoUrl;
    }

    @Override
    public boolean isBrandingFeatureEnabled() {
        MyChartBrandingConfiguration configuration = getBrandingConfiguration();
        // A missing configuration is reported as disabled rather than failing.
        if (configuration == null) {
            return false;
        }
        return configuration.isFeatureEnabled();
    }

    public void clearSaveUsername() {
        // Removes only the save-username flag; clearSavedUsername removes the stored name itself.
        SharedPrefs.remove(getSaveUsernamePrefKey());
    }

    /**
     * Get the WebServer's branding configuration.
     */
    public MyChartBrandingConfiguration getBrandingConfiguration() {
        return brandingConfiguration;
    }

    /**
     * Sets the branding configuration
     * @param brandingConfiguration The branding configuration
     */
    public void setBrandingConfiguration(MyChartBrandingConfiguration brandingConfiguration) {
        this.brandingConfiguration = brandingConfiguration;
        // The theme color is copied at assignment time, so later option changes reach the
        // configuration only if it is set again. A null argument fails here.
        this.brandingConfiguration.setThemeColor(getThemeColor());
    }

    /**
     * Reads the web server's information from the XML.
     */
    @Override
    public void parse(XmlPullParser parser, String namespace)
            throws XmlPullParserException, IOException {
        // Parse the XML with information about this web server
        for (int eventType = parser.next(); XmlParserUtil.isInsideElement(parser, eventType, namespace); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlParserUtil.getTagName(parser);
                // This test sits outside the else-if chain below, which still runs for OrgID but
                // matches none of its branches.
                if (tagName.equalsIgnoreCase("OrgID")) {
                    setOrganizationId(parser.nextText());
                }
                if (tagName.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (tagName.equalsIgnoreCase("name")) {
                    setOrganizationName(parser.nextText());
                } else if (tagName.equalsIgnoreCase("MyChartBrandName")) {
                    setBrandName(parser.nextText());
                } else if (tagName.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (tagName.equalsIgnoreCase("url")) {
                    setLoginUrl(parser.nextText());
                } else if (tagName.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (tagName.equalsIgnoreCase("loginIDlabel")) {
                    setLoginIdLabel(parser.nextText());
                } else if (tagName.equalsIgnoreCase("loginPWlabel")) {
                    setLoginPwLabel(parser.nextText());

                    // Parse the options, which are different from the other attributes.
                } else if (tagName.equalsIgnoreCase("ArrayOfOptions")) {
                    // Key/value pairs are added into the existing map. The options read eagerly
                    // here are applied immediately, while the others are left for the lazy
                    // getters.
                    XmlParserUtil.readKeyValuePairs("ArrayOfOptions", "key", "value", parser, options);

                    if (options.containsKey("USENEWHOMEPAGE")) {
                        parseUseNewHomepage(options.get("USENEWHOMEPAGE"));
                    }
                    if (options.containsKey("TURNOFFARCARD")) {
                        setTurnOffArCardFromString(options.get("TURNOFFARCARD"));
                    }
                    if (options.containsKey("SUPPORTPHONENUMBER")) {
                        setSupportPhoneNumber(options.get("SUPPORTPHONENUMBER"));
                    }
                    if (options.containsKey("SUPPORTEMAILADDRESS")) {
                        setSupportEmailAddress(options.get("SUPPORTEMAILADDRESS"));
                    }
                    if (options.containsKey("FAQURL")) {
                        setFaqUrl(options.get("FAQURL"));
                    }
                } else if (tagName.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                } else if (tagName.equalsIgnoreCase("loginConfigUrl")) {
                    setLoginConfigUrl(parser.nextText());
                } else if (tagName.equalsIgnoreCase("hasPreloginBuild")) {
                    // Boolean.parseBoolean gives false for anything but "true" in any case,
                    // including "1" or an empty element.
                    setHasPreloginBuild(Boolean.parseBoolean(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("websiteBrandingUrl")) {
                    setWebsiteBrandingUrl(parser.nextText());
                }
            }
        }
    }

    /**
     * Gets the extra strings.
     */
    public ArrayList<String> getExtraStrings() {
        return extraStrings;
    }

    /**
     * Sets the extra strings.
     */
    public void setExtraStrings(ArrayList<String> extras) {
        extraStrings = extras;
    }

    /**
     * The logo is chosen on the first call and cached, so isDarkTheme has an effect only then.
     * Branded apps always use the branding logo.
     */
    public Bitmap getActionBarLogo(Context context, boolean isDarkTheme) {
        if (actionBarLogo == null) {
            if (MyChartManager.isBrandedApp()) {
                actionBarLogo = ((BitmapDrawable) context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();
            } else {
                actionBarLogo = ((BitmapDrawable) context.getDrawable(isDarkTheme ?
                        R.drawable.wp_actionbar_logo_dark :
                        R.drawable.wp_actionbar_logo_light)).getBitmap();
            }
        }
        return actionBarLogo;
    }

    /**
     * Gets the SAML login cookies to persist.
     * @return Cookie names to persist
     */
    @Override
    public ArrayList<String> getSamlCookiesToPersist() {
        // Refilled only while the list is empty. For example "JSESSION, AUTH" adds "JSESSION" and
        // "AUTH", trimmed, and a missing option leaves the list empty.
        if (samlCookiesToPersist == null || samlCookiesToPersist.isEmpty()) {
            String cookiesOption = options.containsKey("SAMLLOGINCOOKIESTOPERSIST") ? options.get("SAMLLOGINCOOKIESTOPERSIST") : "";

            if (!StringUtils.isNullOrEmpty(cookiesOption)) {
                ArrayList<String> options = new ArrayList<>(Arrays.asList(cookiesOption.split(",")));
                for (String cookie : options) {
                    samlCookiesToPersist.add(cookie.trim());
                }
            }
        }

        return samlCookiesToPersist;
    }

    /**
     * Gets the domain to use for the SAML login cookies to persist.
     */
    @Override
    public String getSamlCookieDomain() {
        // Cached on first read; a missing option is stored as "".
        if (samlCookieDomain == null) {
            samlCookieDomain = options.containsKey("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") ? options.get("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") : "";
        }
        return samlCookieDomain;

    }

    /**
     * Gets whether or not secondary login is disabled.
     */
    public boolean isSecondaryLoginDisabled() {
        if (disableSecondaryLogin == null) {
            // A missing option is cached as "false". Only "1", or "true" in any case, counts as
            // disabled.
            disableSecondaryLogin = options.containsKey("DISABLESECONDARYLOGIN") ? options.get("DISABLESECONDARYLOGIN") : "false";
        }
        return disableSecondaryLogin.equals("1") || disableSecondaryLogin.equalsIgnoreCase("true");
    }

    /**
     * Gets whether or not username/password login is disabled.
     */
    public boolean isUsernamePasswordLoginDisabled() {
        if (disableUsernamePasswordLogin == null) {
            // Counts as disabled for "1", or for "true", "android" or "both" in any case. A
            // missing option is cached as "false", which enables the login.
            disableUsernamePasswordLogin = options.containsKey("DISABLEUSERNAMEPASSWORDLOGIN") ? options.get("DISABLEUSERNAMEPASSWORDLOGIN") : "false";
        }
        return (disableUsernamePasswordLogin != null && disableUsernamePasswordLogin.equals("1") || disableUsernamePasswordLogin.equalsIgnoreCase("true")) || (disableUsernamePasswordLogin != null && disableUsernamePasswordLogin.equalsIgnoreCase("android")) || disableUsernamePasswordLogin.equalsIgnoreCase("both");
    }

    private void setHasPreloginBuild(boolean hasPreloginBuild) {
        this.hasPreloginBuild = hasPreloginBuild;
    }

    @Override
    public boolean hasPreloginBuild() {
        return hasPreloginBuild;
    }

    @Override
    public String getLoginConfigUrl() {
        return loginConfigUrl;
    }

    private void setLoginConfigUrl(String loginConfigUrl) {
        this.loginConfigUrl = loginConfigUrl;
    }

    private void setFaqUrl(String faqUrl) {
        this.faqUrl = faqUrl;
    }

    private void setSupportPhoneNumber(String supportPhoneNumber) {
        this.supportPhoneNumber = supportPhoneNumber;
    }

    private void setSupportEmailAddress(String supportEmailAddress) {
        this.supportEmailAddress = supportEmailAddress;
    }

    @Override
    public boolean isFeatureSupported(SupportedFeature feature) {
        // Each feature maps to one server capability flag held by the session store for the
        // current login. Features not listed fall to the default case.
        switch (feature) {
            case SHARE_EVERYWHERE:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.SHARE_EVERYWHERE);
            case MYC3_NOTIFICATION_SETTINGS:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MYC3_NOTIFICATION_SETTINGS);
            case PATIENT_FRIENDLY_NAME:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME);
            case PATIENT_ENTERED_FLOWSHEETS:
                return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
            case TO_DO:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
            case MYC3_PERSONALIZATION:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MYC3_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return SessionStore.hasFeature2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MYCVC_TIMEZONE_CUSTOMIZATION);
            case HOME_PAGE:
                // The home page needs the server capability, plus either the server's use flag or
                // this organization's USENEWHOMEPAGE option.
                boolean isAvailable = SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage);
                boolean useNewHomepage = SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.UseHomePage) || isUseNewHomepage();
                return isAvailable && useNewHomepage;
            case PROBLEM_LIST:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.ENCOUNTER_PROBLEM_LIST);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.ENCOUNTERSPECIFIC_MEDICATIONS);
            case EDUCATION:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.EDUCATION);
            case PROVIDER_PHOTOS:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
            case HAPPY_TOGETHER:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
            case HAPPENING_SOON:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.HAPPENING_SOON);
            case TEST_RESULTS:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
            case TREATMENT_TEAM:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.TREATMENT_TEAM);
            case CARETEAM_SCHEDULING:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING);
            case MO_DIRECT_URL:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_DIRECT_URL);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP);
            case TWO_FACTOR_OPT_IN:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.TwoFactorOptIn);
            case HM_SCHEDULING:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HMScheduling);
            case PATIENT_CREATED_TASK:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.Patient_Created_Task);
            case TO_DO_PROGRESS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.TODO_PROGRESS);
            case H2G_ACTIONS:
                return SessionStore.isH2GActionsEnabled();
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TREATMENT_TEAM_2019:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.TREATMENT_TEAM);
            case PANEL_APPOINTMENTS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS);
            case MO_MESSAGES:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_MESSAGES);
            case MO_SHORTCUT_PERSONALIZATION:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_SHORTCUT_PERSONALIZATION);
            case EXPLORE_MORE_AUDITING:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.EXPLORE_MORE_AUDITING);
            case COVID_STATUS:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.COVID_STATUS);
            case MO_TO_DO_CHANGE_DETAILS:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_TO_DO_CHANGE_DETAILS);
            case BRANDING_PATHS_LOOKUP:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);
            case TO_DO_PERSISTENT_QUESTIONNAIRES:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.TO_DO_PERSISTENT_QUESTIONNAIRES);
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case UPCOMING_ORDERS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.UPCOMING_ORDERS);
            case HP_REMOVE_FUN_ICONS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.HOW_TO_VIDEOS);
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                // Uses the same capability flag as the home page check, without requiring the use
                // flag.
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage);
            case MO_PERSONAL_INFORMATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION);
            case MO_TO_DO:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_TO_DO);
            case MO_EDUCATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_EDUCATION);
            case EMMI_EDUCATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.EMMI_EDUCATION);
            case COVID_PDF:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_PDF);
            case MO_IMMUNIZATIONS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_IMMUNIZATIONS);
            case PRELOGIN_COVID_STATUS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.PRELOGIN_COVID);
            case HOME_PAGE_MENU_AUDIT:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.HOME_PAGE_MENU_AUDIT);
            case COVID_REGISTRY_QUERY:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_VACCINE_RECONCILIATION);
            case COVID_STATUS_ALWAYS_ON:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_STATUS_ALWAYS_ON);
            case COVID_TEST_RESULTS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_TEST_RESULTS);
            case COVID_CREDENTIALS_HOW_TO_VIDEO:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_CREDENTIALS_HOW_TO_VIDEO);
            case ENCOUNTER_SUMMARY_PDF_DOWNLOAD:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.ENCOUNTER_SUMMARY_PDF_DOWNLOAD);
            case H2G_COVID_VACCINE_SYNC:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.H2G_COVID_VACCINE_SYNC);
            case NEW_BDSD_QNR_SECURITY:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.NEW_BDSD_QNR_SECURITY);
            case ACCOUNT_DEACTIVATION:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.ACCOUNT_DEACTIVATION);
            // Unlisted features are reported unsupported.
            default:
                return false;
        }
    }

    /**
     * Creates a new Branded Server object
     * @return A new WebServer object generated from the branding resource values
     */
    public static WebServer fromBranding(Context context) {
        // Checks for a previous instantiation of this configuration.
        if (cachedInstance != null) {
            // The cached server is returned before the branded-app check, so a server built once
            // keeps being returned even after that check would fail.
            return cachedInstance;
        }

        Resources res = context.getResources();
        // Non-branded apps get null; callers use createCustomServer instead.
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }

        // Sets login screen background color, themes, and strings.
        WebServer server = new WebServer();
        String orgId = context.getString(R.string.Branding_OrganizationID).trim();
        // A blank organization ID resource falls back to the fixed "self-submitted" ID. That ID
        // then keys this server's preferences.
        if (orgId.isEmpty()) {
            orgId = "self-submitted";
        }
        server.setOrganizationId(orgId);
        server.setOrganizationName(context.getString(R.string.Branding_OrganizationName).trim());
        server.setBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());
        // One bitmap serves as both banner and header background; the cast assumes a bitmap
        // drawable resource.
        Bitmap banner = ((BitmapDrawable) DrawableLoader.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        server.setBanner(banner);
        server.setHeaderBackground(banner);
        server.setImageHandle("");
        server.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
        server.setLoginPwLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());
        // Goes through resolveServerUrl, so an override or stored custom server URL takes the
        // place of the Branding_URL resource.
        server.setLoginUrl(resolveServerUrl(context));

        String webName = context.getString(R.string.Branding_WebsiteName).trim();
        if (!StringUtils.isNullOrEmpty(webName)) {
            server.setWebsiteName(webName);
        }

        // Collects options.
        HashMap<String, String> opts = new HashMap<>();
        // Assigned directly and also stored as the option. The cached field therefore skips
        // resolveUrl and the lazy derivation in getCustomLoginUrl(Context).
        server.customLoginUrl = context.getString(R.string.Branding_Login_URL).trim();
        opts.put("ANDROIDCUSTOMLOGIN", server.customLoginUrl);

        String[] allowedHostsArray = res.getStringArray(R.array.Branding_Login_AllowedHosts);
        ArrayList<String> allowedHosts = new ArrayList<>(allowedHostsArray.length);
        Collections.addAll(allowedHosts, allowedHostsArray);
        // Setting the list here means getAllowedHosts returns it as is, without its "."
        // substitution or option parsing.
        server.allowedHosts = allowedHosts;
        if (allowedHosts.size() > 0) {
            // Joins the hosts with commas, e.g. ["a", "b", "c"] becomes "a,b,c", so the option
            // mirrors the list.
            StringBuilder allowedHostsString = new StringBuilder(allowedHosts.get(0));
            for (int i = 1; i < allowedHosts.size(); i++) {
                allowedHostsString.append(",");
                allowedHostsString.append(allowedHosts.get(i));
            }

            opts.put("PRELOGINALLOWEDHOSTS", allowedHostsString.toString());
        }

        // An empty resource still yields an ALLOWEDLANGUAGES option of "en".
        String allowedLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (allowedLanguages.length() > 0) {
            opts.put("ALLOWEDLANGUAGES", allowedLanguages);
        } else {
            opts.put("ALLOWEDLANGUAGES", "en");
        }


        String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (defaultLanguage.length() > 0) {
            opts.put("DEFAULTLANGUAGE", defaultLanguage);
        }

        String formatterLocale = context.getString(R.string.Branding_FormatterLocale).trim();
        if (formatterLocale.length() > 0) {
            opts.put("FORMATTERLOCALE", formatterLocale);
        }

        if (context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login)) {
            opts.put("DISABLESECONDARYLOGIN", "true");
        }

        if (context.getResources().getBoolean(R.bool.Branding_Disable_Username_Password_Login)) {
            opts.put("DISABLEUSERNAMEPASSWORDLOGIN","true");
        }

        // Gets additional options.
        String signupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (signupUrl.length() > 0) {
            opts.put("SIGNUPURL", signupUrl);
        }

        String passwordRecoveryUrl = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if (passwordRecoveryUrl.length() > 0) {
            opts.put("PASSWORDRECOVERYURL", passwordRecoveryUrl);
        }

        String usernameRecoveryUrl = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (usernameRecoveryUrl.length() > 0) {
            opts.put("USERNAMERECOVERYURL", usernameRecoveryUrl);
        }

        // Sets colors.
        try {
            // The OR sets the alpha byte to opaque, e.g. 0x00336699 becomes 0xFF336699; a missing
            // resource falls back to white.
            server.loginBgColorValue = res.getColor(R.color.Branding_LoginBackground);
            server.loginBgColorValue |= 0xFF000000;
        } catch (Resources.NotFoundException nfe) {
            server.loginBgColorValue = Color.WHITE;
        }
        // Stored as unpadded hex, e.g. "ff336699", matching the field value that getLoginBgColor
        // returns without parsing since it is non-zero.
        opts.put("LOGINBGCOLOR", Integer.toHexString(server.loginBgColorValue));

        try {
            server.themeColorValue = res.getColor(R.color.Branding_ThemeColor);
            server.themeColorValue |= 0xFF000000;
        } catch (Resources.NotFoundException nfe) {
            server.themeColorValue = Color.WHITE;
        }
        opts.put("THEMECOLOR", Integer.toHexString(server.themeColorValue));


        // Installed only after every key above is collected, so no lazy getter has run against an
        // incomplete map.
        server.setOptions(opts);

        // Runs after setOptions, so the server passed in already holds the option map built above.
        LocaleUtil.applyServerLocale(server, res);

        server.setUseNewHomepage(context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage));
        server.setLoadHomepageMenus(context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus));
        server.setTurnOffArCard(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card));

        String loginConfigUrl = context.getResources().getString(R.string.Branding_Login_Config_File_Url);
        if (!StringUtils.isNullOrEmpty(loginConfigUrl)) {
            server.setLoginConfigUrl(loginConfigUrl);
        }

        server.setHasPreloginBuild(context.getResources().getBoolean(R.bool.Branding_Has_Prelogin_Build));

        String websiteBrandingUrl = context.getResources().getString(R.string.Branding_Login_Website_Branding_Url);
        if (!StringUtils.isNullOrEmpty(websiteBrandingUrl)) {
            server.setWebsiteBrandingUrl(websiteBrandingUrl);
        }

        String supportPhoneNumber = context.getString(R.string.Branding_Support_Phone_Number).trim();
        if (!StringUtils.isNullOrEmpty(supportPhoneNumber)) {
            server.setSupportPhoneNumber(supportPhoneNumber);
        }

        String supportEmailAddress = context.getResources().getString(R.string.Branding_Support_Email_Address).trim();
        if (!StringUtils.isNullOrEmpty(supportEmailAddress)) {
            server.setSupportEmailAddress(supportEmailAddress);
        }

        String faqUrl = context.getResources().getString(R.string.Branding_FAQ_URL);
        if (!StringUtils.isNullOrEmpty(faqUrl)) {
            server.setFaqUrl(faqUrl);
        }

        // Cached so later calls, and getCustomServer in branded apps, share this one instance
        // until an override clears it.
        cachedInstance = server;

        return server;
    }

    /**
     * The organization that the app's own settings name: the branded one in a branded app, else
     * the custom server of the server setting.
     */
    public static WebServer getCustomServer(Context context) {
        // Branded apps always get the branded server; otherwise a fresh custom server is built
        // with the default login labels on each call.
        return MyChartManager.isBrandedApp() ? fromBranding(context)
                : createCustomServer(context, "Custom Server", context.getString(R.string.wp_login_username), context.getString(R.string.wp_login_password));
    }

    /**
     * Whether the organization's page must be drawn again: its saved username has changed since
     * the page showed it.
     */
    public boolean needsRefresh(Context context) {
        // The first call only records the current saved username and returns false. A later call
        // returns true if that username has changed since, e.g. from "ann" to "", and records the
        // new one.
        String shown = shownUsername;
        shownUsername = getSavedUsername();
        return shown != null && !shown.equals(shownUsername);
    }

    /**
     * Generates a single-use-only server with the valued input
     */
    public static WebServer createCustomServer(Context context, String orgName, String usernameLabel, String passwordLabel) {
        Resources res = context.getResources();
        // Branded apps never get a custom server this way.
        if (MyChartManager.isBrandedApp()) {
            return null;
        }

        WebServer server = new WebServer();
        // This fixed ID makes isLocked true and keys every preference for the custom server.
        server.setOrganizationId("CUSTOMSERVERORGID");
        Bitmap banner = ((BitmapDrawable) DrawableLoader.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        server.setBanner(banner);
        server.setHeaderBackground(banner);
        server.setImageHandle("");
        server.setOrganizationName(orgName);
        server.setBrandName(orgName);
        server.setLoginIdLabel(usernameLabel);
        server.setLoginPwLabel(passwordLabel);
        server.setLoginUrl(SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl));
        server.setCountry("US");
        // Uses the login URL as the location list, so searchRank can match the server by its
        // address.
        server.setLocations(server.getUrl());

        HashMap<String, String> options = new HashMap<>();
        // Only the background color is preset; the option keeps the hex form of the same value.
        server.loginBgColorValue = Color.parseColor("#F5EDEF");
        options.put("LOGINBGCOLOR", Integer.toHexString(server.loginBgColorValue));
        server.setOptions(options);

        return server;
    }

    /**
     * Gets the saved username for this organization.
     */
    @Override
    public String getSavedUsername() {
        // Returns "" rather than null when no username was saved for this organization.
        return SharedPrefs.getStringOrDefault(getUserNamePrefKey(), "");
    }

    @Override
    public String getCustomString(Context context, IPEOrganization.OrganizationCustomString customString) {
        return CustomStrings.getString(context, CustomStrings.StringType.getStringType(customString));
    }

    @Override
    public String getFormattedCustomString(Context context, IPEOrganization.OrganizationCustomString customString, Map<String, String> keyValues) {
        return CustomStrings.getFormattedString(context, CustomStrings.StringType.getStringType(customString), keyValues);
    }

    @Override
    public String getHeaderImageUrl() {
        return getBrandingImageUrl();
    }

    @Override
    public Collection<? extends String> getAllowedHosts() {
        // Built once from the comma-separated PRELOGINALLOWEDHOSTS option; empty pieces are
        // skipped and the rest trimmed.
        if (allowedHosts == null) {
            allowedHosts = new ArrayList<>(0);

            String allowedHostsStr = getOptions().containsKey("PRELOGINALLOWEDHOSTS") ? getOptions().get("PRELOGINALLOWEDHOSTS") : "";
            if (!StringUtils.isNullOrEmpty(allowedHostsStr)) {
                String[] allowedHostsArray = allowedHostsStr.split(",");
                allowedHosts.ensureCapacity(allowedHostsArray.length);

                for (String allowedHost : allowedHostsArray) {
                    if (!StringUtils.isNullOrEmpty(allowedHost)) {
                        allowedHost = allowedHost.trim();
                        // In phonebook mode, an entry "." stands for the host of the stored
                        // phonebook URL, e.g. "host1, ." yields host1 plus that host.
                        if (allowedHost.equals(".") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            allowedHost = Uri.parse(SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl)).getHost().trim();
                        }
                        allowedHosts.add(allowedHost);
                    }
                }
            }
        }

        return allowedHosts;
    }

    @Override
    public String getCustomLoginUrl() {
        // Returns the raw cached field, which stays null until the context-taking getter or
        // fromBranding fills it, and never carries the passcode parameters.
        return customLoginUrl;
    }

    @Override
    public boolean isBiometricLoginAvailable(Context context) {
        // Requires secondary login not disabled by the organization, a non-null context, device
        // biometric support, and the per-organization preference. The checks are evaluated in that
        // order.
        return !isSecondaryLoginDisabled() && context != null && BiometricUtils.isBiometricAvailable(context) && AppPreferences.isBiometricLoginEnabled(getEntryName());
    }

    @Override
    public boolean isPasscodeLoginAvailable() {
        return !isSecondaryLoginDisabled() && AppPreferences.isPasscodeLoginEnabled(getEntryName());
    }

    @Override
    public boolean isTodoThemeTurnedOff(Context context) {
        if (!MyChartManager.isBrandedApp()) {
            return false;
        }

        // Looked up by name at runtime, so apps without this bool resource get id 0 and the theme
        // stays on.
        int resID = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
        if (resID == 0) {
            return false;
        }

        return context.getResources().getBoolean(resID);
    }

    @Override
    public void clearSavedUsername() {
        SharedPrefs.remove(getUserNamePrefKey());
    }

    @Override
    public void setSaveUsernameEnabled(boolean enabled) {
        SharedPrefs.putBoolean(getSaveUsernamePrefKey(), enabled);
    }

    @Override
    public boolean hasSupportInfo() {
        return !StringUtils.isNullOrEmpty(getSupportEmailAddress()) || !StringUtils.isNullOrEmpty(getSupportPhoneNumber()) || !StringUtils.isNullOrEmpty(getFaqUrl());
    }

    private String getUserNamePrefKey() {
        // Both key builders append the entry name, so each organization keeps its own username and
        // flag.
        return "Preference_UserName" + getEntryName();
    }

    private String getSaveUsernamePrefKey() {
        return "Preference_SaveUsername" + getEntryName();
    }

    @Override
    public boolean isUsernamePasswordLoginEnabled() {
        return !isUsernamePasswordLoginDisabled();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so subclasses never equal a WebServer.
        if (WebServer.class != obj.getClass()) {
            return false;
        }
        WebServer other = (WebServer) obj;
        // Two servers are equal when their organization IDs match, both null included.
        if (getEntryName() == null) {
            if (other.getEntryName() != null) {
                return false;
            }
        } else if (!getEntryName().equals(other.getEntryName())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same ID that equals compares, keeping the two consistent.
        result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
        return result;
    }

    @Override
    public String getEntryName() {
        return organizationId;
    }

    @Override
    public void saveUsername(String username) {
        // Does nothing unless setSaveUsernameEnabled(true) was stored for this organization.
        if (isSaveUsernameEnabled()) {
            // Saves the username when saving usernames is enabled
            SharedPrefs.putString(getUserNamePrefKey(), username);
        }
    }

    @Override
    public boolean isSaveUsernameEnabled() {
        return SharedPrefs.getBoolean(getSaveUsernamePrefKey(), false);
    }

    @Override
    public void loadHeaderImage(Context context, final IImageLoaderListener listener) {
        // Without a branding image URL, the local header bitmap is delivered to the listener right
        // away. Otherwise the URL is captured and loaded through the image loader.
        if (StringUtils.isNullOrEmpty(getBrandingImageUrl())) {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(),
                            getHeaderBackgroundImage(context)),
                    null);
        } else {
            final String url = getBrandingImageUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return url;
                }
            }, listener);
        }
    }

    @Override
    public void loadBrandLogo(Context context, final IImageLoaderListener listener, boolean isDarkTheme) {
        // Mirrors loadHeaderImage: a local action bar logo when getBrandLogoUrl is empty,
        // otherwise the URL from a second call to that getter.
        if (StringUtils.isNullOrEmpty(getBrandLogoUrl())) {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(),
                            getActionBarLogo(context, isDarkTheme)),
                    null);
        } else {
            final String url = getBrandLogoUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return url;
                }
            }, listener);
        }
    }

    @Override
    public int getPrimaryColor(Context context) {
        // Builds a fresh ServerColors for each call rather than caching it.
        return new ServerColors(context, this).getPrimaryColor();
    }

    @Override
    public int getBrandedColor(Context context, IPETheme.BrandedColor brandedColor) {
        return getBrandingConfiguration().getColor(context, brandedColor);
    }

    @Override
    public void updateSecondaryLoginSettings(Context context) {
        AppPreferences.updateBiometricSettings(context, getEntryName());
        AppPreferences.updatePasscodeSettings(context, getEntryName());
    }

    @Override
    public int getSecondaryThemeColor(Context context) {
        return new ServerColors(context, this).getSecondaryColor();
    }

    @Override
    public int getNeutralButtonTextColor(Context context) {
        return BrandingColors.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }

    @Override
    public int getNeutralButtonColor(Context context) {
        return BrandingColors.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
    }

    /**
     * Gets the URL to the branding image for second-gen branded apps.
     * @return Branding image URL
     */
    public String getBrandingImageUrl() {
        return getBrandingConfiguration().getBrandingImageUrl();
    }

    @Override
    public String getBrandingBaseUrl() {
        return getBrandingConfiguration().getBaseUrl();
    }

    /**
     * Writes the object to the parcel.
     * @param dest parcel to write to
     * @param flags flags used to write the parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the values back in this exact order, so the two must change
        // together. Bitmaps, country, allowed hosts, cached URLs and colors are not written.
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(websiteName);
        dest.writeString(brandName);
        dest.writeString(loginUrl);
        dest.writeString(imageHandle);
        dest.writeString(loginIdLabel);
        dest.writeString(loginPwLabel);
        dest.writeString(locations);
        dest.writeSerializable(options);
        dest.writeStringList(extraStrings);

        // Two flags travel as one array; the constructor reads a fixed length of 2, so adding a
        // flag needs both sides resized.
        boolean[] array = {useNewHomepage, turnOffArCard};
        dest.writeBooleanArray(array);
        dest.writeString(loginConfigUrl);
        dest.writeString(websiteBrandingUrl);
        dest.writeSerializable(brandingConfiguration);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used to regenerate the object.
     * All Parcelables must have a CREATOR that implements these two methods.
     */
    public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel source) {
            return new WebServer(source);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };

    /**
     * Specific constructor that grabs the individual values and reassembles the object.
     * @param source The parcel that contains the object.
     */
    public WebServer(Parcel source) {
        // Values absent from the parcel keep their field defaults, e.g. loadHomepageMenus true,
        // hasPreloginBuild false, and a country that reads as "US".
        organizationId = source.readString();
        organizationName = source.readString();
        websiteName = source.readString();
        brandName = source.readString();
        loginUrl = source.readString();
        imageHandle = source.readString();
        loginIdLabel = source.readString();
        loginPwLabel = source.readString();
        // Goes through setLocations, so locationArray is rebuilt from the string rather than
        // parcelled.
        setLocations(source.readString());
        // Unchecked cast; the map must have been written by writeToParcel as a HashMap.
        options = (HashMap<String, String>) source.readSerializable();
        // Reads into the list created by the field initializer.
        source.readStringList(extraStrings);
        boolean[] array = new boolean[2];
        source.readBooleanArray(array);
        useNewHomepage = array[0];
        turnOffArCard = array[1];
        loginConfigUrl = source.readString();
        websiteBrandingUrl = source.readString();
        brandingConfiguration = (MyChartBrandingConfiguration) source.readSerializable();
    }

    public static boolean isSamlLogin(String identifier) {
        // Stored under the organization ID plus a fixed suffix; a missing preference means not
        // SAML.
        return SharedPrefs.getBoolean(identifier + "isSamlLogin", false);

    }

    public static void setSamlLogin(String identifier) {
        SharedPrefs.putBoolean(identifier + "isSamlLogin", true);
    }

    private String appendPasscodeParams(Context context, String customLoginUrl) {
        // Registration state is read on each call, so the URL reflects the device at that moment.
        boolean passcode = DeviceRegistrar.isPasscodeRegistered(this);
        boolean touchID = DeviceRegistrar.isBiometricRegistered(context, this);

        // Existing single-digit values are rewritten in place, ignoring case. For example
        // "?passcode=0" with a registered passcode becomes "?passcode=1", and with no biometric
        // registration "&touchid=0" is then appended.
        String loginUrl = customLoginUrl.replaceAll("(?i)passcode=\\d", "passcode=" + (passcode ? "1" : "0"))
                .replaceAll("(?i)touchid=\\d", "touchid=" + (touchID ? "1" : "0"));

        // Appends with "&" when a query string already exists and "?" otherwise; the touchid check
        // runs after, so it sees the passcode parameter.
        if (!loginUrl.contains("passcode=")) {
            loginUrl += (loginUrl.contains("?") ? "&" : "?") + "passcode=" + (passcode ? "1" : "0");
        }
        if (!loginUrl.contains("touchid=")) {
            loginUrl += (loginUrl.contains("?") ? "&" : "?") + "touchid=" + (touchID ? "1" : "0");
        }

        return loginUrl;
    }

    private String resolveUrl(String url) {
        // Only "./"-relative URLs in phonebook mode change: they take the scheme and authority of
        // the stored phonebook URL and keep their own path. Null and absolute URLs pass through.
        if ((url != null && url.startsWith("./")) && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            Uri customServerUrl = Uri.parse(SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl));

            Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
            urlBuilder.scheme(customServerUrl.getScheme());
            urlBuilder.authority(customServerUrl.getAuthority());
            url = urlBuilder.build().toString();
        }

        return url;
    }

    /**
     * Produced by matchRank; searchRank stops at the first value other than NO_MATCH.
     */
    enum CustomerSearchRank {
        NO_MATCH,
        EXACT_MATCH,
        FULL_WORD_MATCH,
        PARTIAL_WORD_MATCH
    }

    /**
     * Fields are tried in order: name, brand name, locations, then each mnemonic. The first field
     * with any match decides the rank, even if a later field would rank higher.
     */
    CustomerSearchRank searchRank(String search) {
        CustomerSearchRank searchResult;

        // Check Organization name
        searchResult = matchRank(search, getName());
        if (searchResult != CustomerSearchRank.NO_MATCH) {
            return searchResult;
        }

        // Check brand name
        searchResult = matchRank(search, getBrandName());
        if (searchResult != CustomerSearchRank.NO_MATCH) {
            return searchResult;
        }

        // Check Locations
        searchResult = matchRank(search, getLocations());
        if (searchResult != CustomerSearchRank.NO_MATCH) {
            return searchResult;
        }

        // Check Mnemonics
        for (String mnemonic : getMnemonics()) {
            searchResult = matchRank(search, mnemonic);
            if (searchResult != CustomerSearchRank.NO_MATCH) {
                return searchResult;
            }
        }

        // Reaching here means every check returned NO_MATCH.
        return searchResult;
    }

    public boolean isShowHomePageCandidate() {
        // Only self-submitted apps can show the home page this way.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }

        // Unlike the HOME_PAGE check alone, this also requires the organization's own option, so
        // the server's use flag by itself is not enough.
        boolean isFeatureAvailable = isFeatureSupported(SupportedFeature.HOME_PAGE);
        boolean shouldEnableHomePage = isUseNewHomepage();
        return isFeatureAvailable && shouldEnableHomePage;
    }

    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        // Read from a bool resource, which applies only to self-submitted apps.
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }

    /**
     * The palette that tells the people of this organization's sessions apart.
     */
    public PersonColorScheme getColorScheme() {
        // A new scheme is built for each call, based on this server.
        return new PersonColorScheme(this);
    }




    @Override
    public String getEntryId() {
        return organizationId;
    }

    /**
     * Custom servers and the branded organization stay in the user's list.
     */
    @Override
    public boolean isLocked() {
        // Locked when this is the custom server, or, in branded apps, when the ID equals the
        // trimmed branding organization ID resource.
        return "CUSTOMSERVERORGID".equals(organizationId) || (MyChartManager.isBrandedApp()
                && organizationId != null && organizationId.equals(MyChartManager.applicationContext.getString(R.string.Branding_OrganizationID).trim()));
    }

    /**
     * Whether this is the organization that the user last picked.
     */
    @Override
    public boolean isDefault() {
        // Compares against the "PrefOrgId" preference, which defaults to ""; a null ID is never
        // default.
        return organizationId != null && organizationId.equals(SharedPrefs.getString("PrefOrgId", ""));
    }

    /**
     * The width of the organization's banner, in pixels.
     */
    @Override
    public int getBannerWidth(Context context) {
        // Returns 0 when no banner bitmap is held, e.g. after the object is rebuilt from a parcel.
        return getBanner() == null ? 0 : getBanner().getWidth();
    }

    /**
     * The organization's login background color.
     */
    @Override
    public int getLoginBgColor(Context context) {
        // The context is not used; this delegates to the cached color getter.
        return getLoginBgColor();
    }
}
