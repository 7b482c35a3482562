/*
 * Holds what the app learns about a signed-in user from an authentication reply, and serves it to
 * the rest of the app through the IWPUser and IPEUser interfaces. An instance is filled in one of
 * three ways: copied from a reply object of the newer authentication library in the first
 * constructor, read element by element from XML by parse after the empty constructor, or rebuilt
 * from a Parcel that writeToParcel wrote, field for field in the same order. Feature availability
 * is kept two ways: as per-year bit masks, whose bits the nested enums name, and as sets of
 * enabled and disabled feature names. When the user is a patient, many interface methods defer to
 * the session store's first patient access. Otherwise they fall back to this object's own name,
 * nickname, color index and Base64 photo.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Base64;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.user.IWPUser;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.app.TicketRefreshHandler;
import epic.mychart.android.library.appsettings.LoginSettings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.TicketEncryptionUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.TokenUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Information about the authenticated user, including identification, tickets, feature sets,
 * the user's color, photo, and nickname.
 */
public class AuthenticateResponse implements IParcelable, IWPUser, IPEUser {

    /**
     * Each constant's value is a single bit of the available2021Features mask, so several features
     * fit in one long by OR-ing them. For example, a mask of 0x28 holds UPCOMING_ORDERS (0x8) and
     * HOW_TO_VIDEOS (0x20). Bits such as 0x2, 0x4 and 0x80 have no constant here.
     */
    public enum Available2021Features {
        TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(0x1),
        UPCOMING_ORDERS(0x8),
        HP_REMOVE_FUN_ICONS(0x10),
        HOW_TO_VIDEOS(0x20),
        MO_PERSONAL_INFORMATION(0x40),
        MO_TO_DO(0x100),
        MO_IMMUNIZATIONS(0x200),
        MO_EDUCATION(0x400),
        COVID_PDF(0x800),
        PRELOGIN_COVID(0x1000),
        EMMI_EDUCATION(0x2000),
        COVID_REGISTRY_QUERY(0x8000),
        HOME_PAGE_MENU_AUDIT(0x10000),
        APPLE_WATCH_SNOWFLAKE(0x20000),
        COVID_VACCINE_RECONCILIATION(0x40000),
        COVID_TEST_RESULTS(0x100000),
        COVID_CREDENTIALS_HOW_TO_VIDEO(0x400000),
        COVID_STATUS_ALWAYS_ON(0x800000);

        /**
         * The constant's bit. It is set once by the enum constructor and read through getValue.
         */
        long _value;

        Available2021Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2022Features mask. Bit 0x1 has no constant. A mask of 0x804 would hold
     * ENCOUNTER_SUMMARY_PDF_DOWNLOAD (0x4) and ACCOUNT_DEACTIVATION (0x800).
     */
    public enum Available2022Features {
        H2GPP_WORKFLOW_UPDATE(0x2),
        ENCOUNTER_SUMMARY_PDF_DOWNLOAD(0x4),
        APPOINTMENT_REQUESTS(0x10),
        H2G_COVID_VACCINE_SYNC(0x20),
        MSG_TYPE_SPECIFIC_SUBTOPICS(0x40),
        NEW_BDSD_QNR_SECURITY(0x200),
        ACCOUNT_DEACTIVATION(0x800);

        long _value;

        Available2022Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2020Features mask. Declaration order does not follow bit order:
     * BRANDING_PATHS_LOOKUP (0x80) is listed before MO_TO_DO_CHANGE_DETAILS (0x20). So ordinal()
     * or the position in values() can never stand in for the bit; use getValue.
     */
    public enum Available2020Features {
        MO_MESSAGES(0x1),
        MO_SHORTCUT_PERSONALIZATION(0x2),
        EXPLORE_MORE_AUDITING(0x4),
        COVID_STATUS(0x8),
        MO_CONTACT_VERIFICATION(0x10),
        BRANDING_PATHS_LOOKUP(0x80),
        MO_TO_DO_CHANGE_DETAILS(0x20),
        TO_DO_PERSISTENT_QUESTIONNAIRES(0x200);

        long _value;

        Available2020Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2019Features mask, from 0x1 up to 0x400000, with 0x8000 unused. A mask
     * of 0x3 holds SCREENINGS and HomePage. This mask is the one of the twelve with a public
     * setter.
     */
    public enum Available2019Features {
        SCREENINGS(0x1),
        HomePage(0x2),
        TwoFactorOptIn(0x4),
        MO_DOCUMENT_CENTER(0x8),
        MO_MEDICATIONS(0x10),
        HMScheduling(0x20),
        CUSTOMER_SERVICE_MESSAGES(0x40),
        PANEL_APPOINTMENTS(0x80),
        Patient_Created_Task(0x100),
        PushNotificationDeepLink(0x200),
        TODO_PROGRESS(0x400),
        NewCommunityConnectionAlert(0x800),
        H2GActions(0x1000),
        MYC3_TASK_TYPE_NOTIFICATIONS(0x2000),
        H2GPPR2D2(0x4000),
        UPCOMING_ED_VISITS(0x10000),
        TREATMENT_TEAM(0x20000),
        GENERIC_MO_JUMP(0x40000),
        PAST_ADMISSIONS(0x80000),
        H2GAffiliateBranding(0x100000),
        H2GPP_ASYN_LOADING(0x200000),
        UseHomePage(0x400000);

        long _value;

        Available2019Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2018Features mask. TREATMENT_TEAM here is 0x400, while the 2019 enum
     * has its own TREATMENT_TEAM at 0x20000. A name therefore only has meaning against its own
     * year's mask.
     */
    public enum Available2018Features {
        LOGOUT(0x1),
        SENT_MESSAGES(0x2),
        MO_BILLING(0x4),
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(0x8),
        MYC3_NOTIFICATION_SETTINGS(0x10),
        ON_MY_WAY(0x20),
        MO_SYMPTOMCHECKER(0x40),
        RECENT_ENCOUNTER_ALERT(0x80),
        MO_LETTERS(0x100),
        WEB_ONLY_ALERT_JUMP(0x200),
        TREATMENT_TEAM(0x400),
        EDUCATION(0x1000),
        HAPPENING_SOON(0x4000),
        NEW_EMAIL_VALIDATE_API(0x8000),
        PHARMACY_FILTERING(0x10000),
        ENCOUNTER_PROBLEM_LIST(0x20000),
        NPP_MOBILE_OPTIMIZED_JUMP(0x40000),
        ENCOUNTERSPECIFIC_MEDICATIONS(0x80000),
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(0x100000),
        XORG_TELEHEALTH(0x200000),
        MO_HAPPYTOGETHER(0x400000),
        MO_PREMIUM_BILLING(0x800000),
        MO_DIRECT_URL(0x1000000),
        MYCVC_TIMEZONE_CUSTOMIZATION(0x2000000);

        long _value;

        Available2018Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }


    /**
     * Bits for the available2017Features mask, starting at 0x2 and with 0x400 unused. A mask of
     * 0x8040 holds PASSWORD_SERVICES (0x40) and EVISIT (0x8000).
     */
    public enum Available2017Features {
        MESSAGE_VIEWERS(0x2),
        GEOLOCATION_SIGNIN(0x4),
        VISIT_GUIDE(0x8),
        APPOINTMENT_FDI_LINKS(0x10),
        H2G_ENABLED(0x20),
        PASSWORD_SERVICES(0x40),
        EXTERNALBILLINGPAGE(0x80),
        CARETEAM_SCHEDULING(0x100),
        PATIENT_ESTIMATES(0x200),
        MARK_HMTOPIC_COMPLETE(0x800),
        MED_LEVEL_COMMENTS(0x1000),
        MYC3_PERSONALIZATION(0x2000),
        TODO(0x4000),
        EVISIT(0x8000),
        CAMPAIGNS(0x10000),
        SHARE_EVERYWHERE(0x20000),
        GOOGLE_FIT(0x40000),
        TICKET_SCHEDULING(0x80000);

        long _value;

        Available2017Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2016Features mask, with 0x40 and 0x80 unused. A mask of 0x301 holds
     * PUSH_NOTIFICATIONS, PROVIDER_PHOTOS and GET_PREFERENCES.
     */
    public enum Available2016Features {
        PUSH_NOTIFICATIONS(0x1),
        CLINICAL_INFO(0x2),
        PREFERENCES_EDIT(0x4),
        ALERTS(0x8),
        SPLIT_MESSAGES(0x10),
        TEST_RESULTS_LIST(0x20),
        PROVIDER_PHOTOS(0x100),
        GET_PREFERENCES(0x200),
        PATIENT_FRIENDLY_NAME(0x400);

        long _value;

        Available2016Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2015Features mask. These are the three lowest bits, so a mask of 0x7
     * holds all three.
     */
    public enum Available2015Features {
        MobileOptimizedWeb(0x1),
        CheckMessageReply(0x2),
        NonPatientBilling(0x4);

        long _value;

        Available2015Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Bits for the available2014Features mask. The six values run through 0x1 to 0x20 with no gap,
     * so a mask of 0x3F holds every one.
     */
    public enum Available2014Features {
        CustomFeatures(0x1),
        PatientEnteredFlowsheets(0x2),
        GetMedications(0x4),
        AutoWaitList(0x8),
        Insurance(0x10),
        GoogleFitMultiRow(0x20);

        long _value;

        Available2014Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Status codes that arrive as integers, either from the XML reply or from the newer library's
     * reply. getEnum turns a code back into a constant. Each code appears once, so the mapping is
     * one-to-one.
     */
    public enum TwoFactorAuthenticationStatus {
        Unknown(0),
        CodeSent(1),
        NotRequired(2),
        NoDestinations(3),
        InvalidDestination(4),
        Disabled(5),
        MustChooseDestination(6),
        CouldNotObtainLock(7),
        EnrollmentRequired(8);

        private final int _value;

        TwoFactorAuthenticationStatus(int value) {
            _value = value;
        }

        /**
         * Returns the enum value represented by the integer passed in.
         * @param value The integer value
         * @return The TwoFactorAuthenticationStatus corresponding to this value. Unknown if there is no corresponding value.
         */
        public static TwoFactorAuthenticationStatus getEnum(int value) {
            // Scans all nine constants in turn. A code with no match, such as 9 or -1, yields
            // Unknown instead of throwing, which valueOf would do for an unknown name.
            for (TwoFactorAuthenticationStatus s : values())
                if (s.getValue() == value) return s;
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    //region attributes

    /**
     * Set of disabled feature names.
     */
    private final Set<String> disabledFeatures = new HashSet<>(200);

    /**
     * Set of enabled feature names
     */
    private final Set<String> enabledFeatures = new HashSet<>(200);

    /**
     * User's account id.
     */
    private String accountId;

    /**
     * Home url of the server.
     */
    private String homeUrl;

    /**
     * User's name.
     */
    private String name;

    /**
     * User's legal name.
     */
    private String legalName;

    /**
     * Value of the show terms setting.
     */
    private String showTerms;

    /**
     * A value representing whether authentication was successful.
     */
    private AuthenticationService.LoginResult loginResult;

    /**
     * Ticket used for web services.
     */
    private String ticket;

    /**
     * Ticket timeout.
     */
    private long ticketTimeout;

    /**
     * Device timeout.
     */
    private long deviceTimeout;

    /**
     * Whether the current user is a patient.
     */
    private boolean patient = true;

    /**
     * Whether the server is read only mode.
     */
    private boolean readOnlyServer;

    /**
     * Whether this user is an inpatient or not.
     */
    private boolean admitted;

    /**
     * Whether this user is in the emergency department or not.
     */
    private boolean inED;

    /**
     * Whether Rx refill is allowed.
     */
    private boolean allowRxRefill;

    /**
     * Whether a warning that the server is non-production should be displayed.
     */
    private boolean showNonProductionWarning;

    /**
     * Features available in 2011 webservices.
     */
    private long available2011Features;

    /**
     * Features available in 2012 webservices.
     */
    private long available2012Features;

    /**
     * Features available in 2013 webservices.
     */
    private long available2013Features;

    /**
     * Features available in 2014 webservices.
     */
    private long available2014Features;

    /**
     * Features available in 2015 webservices.
     */
    private long available2015Features;

    /**
     * Features available in 2016 webservices.
     */
    private long available2016Features;

    /**
     * Features available in 2017 webservices.
     */
    private long available2017Features;

    /**
     * Features available in 2018 webservices.
     */
    private long available2018Features;

    /**
     * Features available in 2019 webservices.
     */
    private long available2019Features;

    /**
     * Features available in 2020 webservices.
     */
    private long available2020Features;

    /**
     * Features available in 2021 webservices.
     */
    private long available2021Features;

    /**
     * Features available in 2022 webservices.
     */
    private long available2022Features;

    /**
     * Whether the ticket was refreshed.
     */
    private boolean ticketRefreshed;

    /**
     * The method used to encrypt the ticket.
     */
    private com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod ticketEncryptionMethod;

    /**
     * Two-factor authentication status: not required, code sent, invalid destination, no destinations, etc.
     */
    private TwoFactorAuthenticationStatus twoFactorStatus;

    /**
     * Destinations that were allowed for two-factor authentication.
     */
    private String twoFactorAllowedDestinations;

    /**
     * Whether trusted devices are allowed. Used with two-factor authentication.
     */
    private boolean allowTrustedDevices;

    /**
     * Masked email. Used with two-factor authentication.
     */
    private String maskedEmail;

    /**
     * Masked phone number. Used with two-factor authentication.
     */
    private String maskedPhone;

    /**
     * User's Nickname.
     */
    private String nickname;

    /**
     * Whether the user is in the Finland environment.
     */
    private boolean finlandEnv;

    /**
     * User's now context id
     */
    private String nowContextId;

    /**
     * The SSO username used for the cache.
     */
    private String ssoUsernameForCache;

    /**
     * Whether the user is enrolled in Care Companion or not.
     */
    private boolean careCompanionEnrolled;

    /**
     * The MyChart branding configuration URL.
     */
    private String myChartBrandingConfigurationUrl;

    /**
     * The banner logo file name.
     */
    private String bannerLogoFileName;

    /**
     * Enum representing the CommunityConsentStatus of the user.
     */
    private CommunityUtil.CommunityConsentStatus communityConsentStatus = CommunityUtil.CommunityConsentStatus.NoStatus;

    /**
     * List of allowed service areas.
     */
    private ArrayList<String> allowedServiceAreas = new ArrayList<>();

    /**
     * Allowed hosts.
     */
    private ArrayList<String> allowedHosts = new ArrayList<>();

    /**
     * Base64 encoded string of the photo
      */
    private String photoBase64 = "";

    /**
     * The user's color index
     */
    private int colorIndex;

    /**
     * Whether the password reset can be initiated from the login page.
     */
    private boolean canRedirectToPasswordReset;

    /**
     * Whether the maximum number of password reset tries has been reached.
     */
    private boolean maxPasswordResetTriesReached;

    /**
     * Bitmap representation of the decoded photoBitmap
     */
    private Bitmap photoBitmap;

    /**
     * User name used to authenticate.
     */
    private String authUsername;

    /**
     * Whether Bluetooth beacons are in use.
     */
    private boolean usingBluetoothBeacons;

    /**
     * Filled only by the first constructor from the reply's extra strings. getExtraStrings hands
     * out this same list.
     */
    private final ArrayList<String> extraStrings = new ArrayList<>();

    /**
     * Filled only by the first constructor from the reply's tags. getTags returns this same list.
     */
    private final ArrayList<String> tags = new ArrayList<>();

    /**
     * Starts false and changes only through setPushTokenRegistered.
     */
    private boolean pushTokenRegistered;

    // endregion attributes

    //region methods

    /**
     * Constructor.
     * @param response A response from calling the new authentication library to authenticate
     */
    public AuthenticateResponse(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse response) {
        // The feature block may be absent. Then both name sets stay empty, and allowRxRefill keeps
        // its default of false.
        if (response.getFeatureInformation() != null) {
            if (response.getFeatureInformation().getDisabledFeatures() != null) {
                disabledFeatures.addAll(response.getFeatureInformation().getDisabledFeatures());
            }
            if (response.getFeatureInformation().getEnabledFeatures() != null) {
                enabledFeatures.addAll(response.getFeatureInformation().getEnabledFeatures());
            }
        }
        this.accountId = response.getAccountID();
        this.homeUrl = response.getHomeUrl();
        this.name = response.getName();
        this.legalName = response.getLegalName();
        // Keeps the show-terms enum's name as a string, the same text form that parse reads from
        // XML. The reply's show-terms value must be non-null here, since name() is called on it.
        this.showTerms = response.getShowTerms().name();
        // Maps the newer library's status onto this app's LoginResult.
        this.loginResult = AuthenticationService.LoginResult.fromNewAuth(response.getStatus());
        this.ticket = response.getTicket();
        // The newer library's timeouts are copied as given. parse, by contrast, multiplies the XML
        // value from minutes into milliseconds.
        this.ticketTimeout = response.getTicketTimeout();
        this.deviceTimeout = response.getDeviceTimeout();
        this.patient = response.isPatient();
        this.readOnlyServer = response.isReadOnlyServer();
        this.admitted = response.isAdmitted();
        this.inED = response.isInED();
        if (response.getFeatureInformation() != null) {
            this.allowRxRefill = response.getFeatureInformation().isAllowRxRefill();
        }
        this.showNonProductionWarning = response.isShowNonProductionWarning();
        this.available2011Features = response.getAvailable2011Features();
        this.available2012Features = response.getAvailable2012Features();
        this.available2013Features = response.getAvailable2013Features();
        this.available2014Features = response.getAvailable2014Features();
        this.available2015Features = response.getAvailable2015Features();
        this.available2016Features = response.getAvailable2016Features();
        this.available2017Features = response.getAvailable2017Features();
        this.available2018Features = response.getAvailable2018Features();
        this.available2019Features = response.getAvailable2019Features();
        this.available2020Features = response.getAvailable2020Features();
        this.available2021Features = response.getAvailable2021Features();
        this.available2022Features = response.getAvailable2022Features();
        // A fresh login starts as not refreshed. setTicketRefreshed changes this later.
        this.ticketRefreshed = false;
        this.ticketEncryptionMethod = response.getMethod();
        // Crosses between the two status enums by integer code, so codes this enum lacks become
        // Unknown. The reply's two-factor status must be non-null.
        this.twoFactorStatus = TwoFactorAuthenticationStatus.getEnum(response.getTwoFactorStatus().getValue());
        this.twoFactorAllowedDestinations = response.getTwoFactorAllowedDestinations();
        this.allowTrustedDevices = response.isAllowTrustedDevices();
        this.maskedEmail = response.getMaskedEmail();
        this.maskedPhone = response.getMaskedPhone();
        // The reply's display name becomes the nickname as given, without the StringUtil.normalize
        // step that parse applies.
        this.nickname = response.getDisplayName();
        this.communityConsentStatus = CommunityUtil.CommunityConsentStatus.getEnum(response.getCommunityConsentStatus());
        this.finlandEnv = response.isFinlandEnv();
        // Copies the array's entries into the existing list. A null array leaves the list empty,
        // so getters never return null for it.
        if (response.getAllowedServiceAreas() != null) {
            this.allowedServiceAreas.addAll(Arrays.asList(response.getAllowedServiceAreas()));
        }
        this.nowContextId = response.getNowContextID();
        if (response.getAllowedHosts() != null) {
            this.allowedHosts.addAll(Arrays.asList(response.getAllowedHosts()));
        }
        this.ssoUsernameForCache = response.getSsoUsernameForCache();
        this.careCompanionEnrolled = response.isCareCompanionEnrolled();
        this.myChartBrandingConfigurationUrl = response.getMyChartBrandingConfigurationUrl();
        // This may replace the default "" with null. decodePhoto treats null and empty the same
        // way, so both mean no photo.
        this.photoBase64  = response.getPhotoBase64();
        this.colorIndex = response.getColorIndex();
        this.canRedirectToPasswordReset = response.canRedirectToPasswordReset();
        this.maxPasswordResetTriesReached = response.isMaxPasswordResetTriesReached();
        this.usingBluetoothBeacons = response.isUsingBluetoothBeacons();
        this.authUsername = response.getAuthUsername();
        this.bannerLogoFileName = response.getBannerLogoFileName();
        if (response.getExtraStrings() != null) {
            this.extraStrings.addAll(Arrays.asList(response.getExtraStrings()));
        }
        if (response.getTags() != null) {
            this.tags.addAll(Arrays.asList(response.getTags()));
        }
        // Pushes this login's education flags into a shared singleton, as a side effect of
        // building the object. The provider is always given a list, an empty one when the reply
        // has none.
        if (response.getEducationContentSourceFlags() != null) {
            InlineEducationContextProvider.getInstance().setContentSourceFlags(Arrays.asList(response.getEducationContentSourceFlags()));
        } else {
            InlineEducationContextProvider.getInstance().setContentSourceFlags(new ArrayList<String>());
        }
    }

    /**
     * Leaves every field at its default: patient true, consent status NoStatus, empty collections,
     * photo "", and loginResult and ticketEncryptionMethod null. parse is meant to fill it next.
     * writeToParcel needs both of those nullable fields set before it runs.
     */
    public AuthenticateResponse() {}

    /**
     * Gets the value of the show terms setting.
     * @return the value of the show terms setting.
     */
    public String getShowTerms() {
        return showTerms;
    }

    /**
     * Gets the status of what happened when a user attempted to authenticate.
     *
     * @return The status of what happened when a user tried to authenticate.
     */
    public AuthenticationService.LoginResult getLoginResult() {
        return loginResult;
    }

    public boolean isPatient() {
        return this.patient;
    }

    public String getHomeUrl() {
        return this.homeUrl;
    }

    public boolean isReadOnlyServer() {
        return this.readOnlyServer;
    }

    public String getTicket() {
        return this.ticket;
    }

    public String getLegalName() {
        return this.legalName;
    }

    /**
     * Gets the legal name if there is one, otherwise the name.
     * @return The legal name, or the name if no legal name is present.
     */
    public String getLegalNameOrName() {
        // A legal name that is null, empty or whitespace counts as missing. For example, legalName
        // "  " with name "Doe" returns "Doe".
        if (!StringUtils.isNullOrWhiteSpace(this.legalName))
            return this.legalName;
        return this.name;
    }

    boolean isAdmitted() {
        return this.admitted;
    }

    public boolean isInED() {
        return this.inED;
    }

    public TicketEncryptionMethod getTicketEncryptionMethod() {
        return ticketEncryptionMethod;
    }

    private void setTicketEncryptionMethod(TicketEncryptionMethod ticketEncryptionMethod) {
        this.ticketEncryptionMethod = ticketEncryptionMethod;
    }

    public void encryptTicket() {
        // Replaces the ticket with its encrypted form, using the method stored at call time. It
        // should run after the method is known, whether from the constructor or from the "method"
        // element in parse. Each call encrypts the current value again, so calling twice encrypts
        // already-encrypted text.
        setTicket(TicketEncryptionUtil.encrypt(getTicket(), getTicketEncryptionMethod()));
    }

    private void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * Gets whether Rx refill is allowed.
     */
    public boolean isAllowRxRefill() {
        return this.allowRxRefill;
    }

    public boolean isShowNonProductionWarning() {
        return this.showNonProductionWarning;
    }

    /**
     * Gets the features the user is allowed to use.
     *
     * @return The set of enabled features.
     */
    public Set<String> getEnabledFeatures() {
        // Returns the live set, not a copy. A caller that changes it changes what hasSecurityPoint
        // reports.
        return this.enabledFeatures;
    }

    /**
     * Gets the features the user is not allowed to use.
     *
     * @return The set of disabled features.
     */
    public Set<String> getDisabledFeatures() {
        // Returns the live set, not a copy.
        return this.disabledFeatures;
    }

    public long getAvailable2011Features() {
        return available2011Features;
    }

    private void setAvailable2011Features(long value) {
        available2011Features = value;
    }

    public long getAvailable2012Features() {
        return available2012Features;
    }

    private void setAvailable2012Features(long value) {
        available2012Features = value;
    }

    public long getAvailable2013Features() {
        return available2013Features;
    }

    private void setAvailable2013Features(long value) {
        available2013Features = value;
    }

    public long getAvailable2014Features() {
        return available2014Features;
    }

    private void setAvailable2014Features(long value) {
        available2014Features = value;
    }

    public long getAvailable2015Features() {
        return this.available2015Features;
    }

    private void setAvailable2015Features(long value) {
        this.available2015Features = value;
    }

    public long getAvailable2016Features() {
        return this.available2016Features;
    }

    private void setAvailable2016Features(long value) {
        this.available2016Features = value;
    }

    public long getAvailable2017Features() {
        return this.available2017Features;
    }

    private void setAvailable2017Features(long value) {
        this.available2017Features = value;
    }

    public long getAvailable2018Features() {
        return this.available2018Features;
    }

    private void setAvailable2018Features(long value) { this.available2018Features = value; }

    public long getAvailable2019Features() {
        return this.available2019Features;
    }

    /**
     * The only public one of the twelve year setters. The others are written only by parse.
     */
    public void setAvailable2019Features(long value) { this.available2019Features = value; }

    public long getAvailable2020Features() {
        return this.available2020Features;
    }

    private void setAvailable2020Features(long value) { this.available2020Features = value; }

    public long getAvailable2021Features() {
        return this.available2021Features;
    }

    private void setAvailable2021Features(long value) { this.available2021Features = value; }

    public long getAvailable2022Features() {
        return this.available2022Features;
    }

    private void setAvailable2022Features(long value) { this.available2022Features = value; }

    public boolean isTicketRefreshed() {
        return this.ticketRefreshed;
    }

    /**
     * The first constructor sets this to false. Afterwards only this setter changes it.
     */
    public void setTicketRefreshed(boolean value) {
        this.ticketRefreshed = value;
    }

    public long getTicketTimeout() {
        return this.ticketTimeout;
    }

    @Override
    public String getAccountId() {
        // A missing account id comes back as "", whereas getIdentifier returns the raw field,
        // which may be null.
        return this.accountId != null ? this.accountId : "";
    }

    public long getDeviceTimeout() {
        return this.deviceTimeout;
    }

    /**
     * Whether the user is in the Finland environment.
     */
    public boolean isFinlandEnv() {
        return this.finlandEnv;
    }

    @Override
    public void parse(XmlPullParser parser, String maxElementName) throws XmlPullParserException, IOException {
        // Steps one event past the current start tag before looping. The loop then runs while the
        // parser is still inside maxElementName, and each pass advances by exactly one event at
        // the bottom.
        int eventType = parser.next();
        while (XmlParserUtil.isInsideElement(parser, eventType, maxElementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String xmlElement = XmlParserUtil.getTagName(parser);
                // Lower-casing makes tag matching case-insensitive, so "AccountID" and "accountid"
                // both reach the same case.
                xmlElement = StringUtil.toLowerCase(xmlElement);
                switch (xmlElement) {
                    case "enabledfeatures":
                        // Clearing first means a second EnabledFeatures element replaces the set
                        // instead of adding to it.
                        this.enabledFeatures.clear();
                        // Reads child strings until the closing EnabledFeatures tag.
                        readStringSet(parser, eventType, this.enabledFeatures, "EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        // Cleared for the same reason as the enabled set: the latest element wins.
                        this.disabledFeatures.clear();
                        readStringSet(parser, eventType, this.disabledFeatures, "DisabledFeatures");
                        break;
                    case "accountid":
                        this.accountId = parser.nextText();
                        break;
                    case "homeurl":
                        this.homeUrl = parser.nextText();
                        break;
                    case "name":
                        this.name = parser.nextText();
                        break;
                    case "legalname":
                        this.legalName = parser.nextText();
                        break;
                    case "showterms":
                        this.showTerms = parser.nextText();
                        break;
                    case "status":
                        try {
                            // An empty status is mapped to LoginServerError. Text that is not a
                            // LoginResult constant name makes valueOf throw, and the catch below
                            // gives the same LoginServerError.
                            String text = parser.nextText();
                            if (StringUtils.isNullOrEmpty(text)) {
                                text = AuthenticationService.LoginResult.LoginServerError.toString();
                            }
                            this.loginResult = AuthenticationService.LoginResult.valueOf(text);
                        } catch (Exception ex) {
                            this.loginResult = AuthenticationService.LoginResult.LoginServerError;
                        }
                        break;
                    case "ticket":
                        this.ticket = parser.nextText();
                        break;
                    case "ispatient":
                        this.patient = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "devicetimeout":
                        try {
                            // The XML gives minutes and the field keeps milliseconds, so "20"
                            // becomes 20 * 60 * 1000 = 1,200,000. Text that is not a number leaves
                            // the previous value in place.
                            this.deviceTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "tickettimeout":
                        try {
                            // Same conversion as the device timeout: "5" becomes 300,000 ms. Text
                            // that is not a number keeps the previous value.
                            this.ticketTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "readonlyserver":
                        try {
                            // Boolean.parseBoolean does not throw and is true only for "true" in
                            // any case, so "1" or "yes" yield false.
                            setReadOnlyServer(Boolean.parseBoolean(parser.nextText()));
                        } catch (Exception ex) {
                            setReadOnlyServer(false);
                        }
                        break;
                    case "isadmitted":
                        this.admitted = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isined":
                        this.inED = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowrxrefill":
                        this.allowRxRefill = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "shownonproductionwarning":
                        this.showNonProductionWarning = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "available2011features":
                        // No try block here or in the other year cases. A value that is not a
                        // number throws NumberFormatException out of parse, and the remaining
                        // elements go unread.
                        setAvailable2011Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2012features":
                        setAvailable2012Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2013features":
                        setAvailable2013Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2014features":
                        setAvailable2014Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2015features":
                        setAvailable2015Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2016features":
                        setAvailable2016Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2017features":
                        setAvailable2017Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2018features":
                        setAvailable2018Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2019features":
                        setAvailable2019Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2020features":
                        setAvailable2020Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2021features":
                        setAvailable2021Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2022features":
                        setAvailable2022Features(Long.parseLong(parser.nextText()));
                        break;
                    case "twofactoralloweddestinations":
                        this.twoFactorAllowedDestinations = parser.nextText();
                        break;
                    case "twofactorstatus":
                        // The text is read once and kept, because the fallback needs it. "1" maps
                        // to CodeSent by number. "NotRequired" maps by its exact, case-sensitive
                        // name. "abc" ends as Unknown.
                        String text = parser.nextText();
                        try {
                            int status = Integer.parseInt(text);
                            this.twoFactorStatus = TwoFactorAuthenticationStatus.getEnum(status);
                        } catch (NumberFormatException ignored) {
                            // Was not a number; look it up by name.
                            try {
                                this.twoFactorStatus = TwoFactorAuthenticationStatus.valueOf(text);
                            } catch (IllegalArgumentException notAName) {
                                this.twoFactorStatus = TwoFactorAuthenticationStatus.Unknown;
                            }
                        }
                        break;
                    case "allowtrusteddevices":
                        this.allowTrustedDevices = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "maskedemail":
                        this.maskedEmail = parser.nextText();
                        break;
                    case "maskedphone":
                        this.maskedPhone = parser.nextText();
                        break;
                    case "method":
                        try {
                            String text1 = parser.nextText();
                            // An empty method is read as code 0. Any failure, such as non-numeric
                            // text, leaves the previous method, which stays null on an object
                            // built by the empty constructor.
                            if (StringUtils.isNullOrEmpty(text1)) {
                                // If there is an empty response
                                text1 = "0";
                            }
                            setTicketEncryptionMethod(TicketEncryptionMethod.getEnum(Integer.parseInt(text1)));
                        } catch (Exception ignored) {
                        }
                        break;
                    case "photo":
                        photoBase64 = parser.nextText();
                        break;
                    case "colorindex":
                        // Integer.valueOf is unboxed into the int field. Text that is not a number
                        // throws out of parse, just as the year masks do.
                        colorIndex = Integer.valueOf(parser.nextText());
                        break;
                    case "displayname":
                        // Unlike the first constructor, the nickname read here passes through
                        // StringUtil.normalize.
                        nickname = StringUtil.normalize(parser.nextText());
                        break;
                    case "communityconsentstatus":
                        String consentStatus = parser.nextText();
                        try {
                            // Only a numeric code changes the status. Other text leaves the
                            // previous value, which defaults to NoStatus.
                            CommunityUtil.CommunityConsentStatus communityStatus = CommunityUtil.CommunityConsentStatus.getEnum(Integer.parseInt(consentStatus));
                            this.communityConsentStatus = communityStatus;
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "isfinlandenv":
                        this.finlandEnv = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowedserviceareas":
                        // Entries are read into the existing list. Unlike the two feature sets,
                        // the list is not cleared first.
                        XmlParserUtil.readStrings(parser, eventType, this.allowedServiceAreas, "allowedserviceareas");
                        break;
                    case "nowcontextid":
                        this.nowContextId = parser.nextText();
                        break;
                    case "allowedhosts":
                        // Like the service areas, hosts are read into the existing list without
                        // clearing it.
                        XmlParserUtil.readStrings(parser, eventType, this.allowedHosts, "allowedhosts");
                        break;
                    case "ssousernameforcache":
                        this.ssoUsernameForCache = parser.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        this.careCompanionEnrolled = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "mychartbrandingconfigurationurl":
                        myChartBrandingConfigurationUrl = parser.nextText();
                        break;
                    case "bannerlogofilename":
                        bannerLogoFileName = parser.nextText();
                        break;
                    case "canredirecttopasswordreset":
                        canRedirectToPasswordReset = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "maxpasswordresettriesreached":
                        maxPasswordResetTriesReached = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "educationcontentsourceflags":
                        try {
                            // Flags go into a fresh list and reach the shared provider only if the
                            // whole read succeeds. Any exception is swallowed, and the provider
                            // then keeps whatever it held before.
                            ArrayList<String> educationFlags = new ArrayList<>();
                            XmlParserUtil.readStrings(parser, eventType, educationFlags, "educationcontentsourceflags");

                            InlineEducationContextProvider.getInstance().setContentSourceFlags(educationFlags);
                        } catch (Exception ignored) {
                        }
                        break;
                    case "isusingbluetoothbeacons":
                        usingBluetoothBeacons = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "authusername":
                        this.authUsername = parser.nextText();
                        break;
                    // Unknown elements are passed over one event at a time. A known tag name
                    // nested inside one is therefore still matched and read.
                    default:
                        break;
                }
            }
            // Advances to the next event. Every case's nextText or readStrings call has already
            // moved the parser past its own element.
            eventType = parser.next();
        }
    }

    /**
     * Hands the set to XmlParserUtil.readStrings, which reads until maxElementName closes. parse
     * ignores the int it returns.
     */
    private int readStringSet(XmlPullParser parser, int eventType, Set<String> set, String maxElementName) throws XmlPullParserException, IOException {
        return XmlParserUtil.readStrings(parser, eventType, set, maxElementName);
    }
    //region Parcelable

    /**
     * Turn this object into a parcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The size is written ahead of the array. The Parcel constructor reads it back and
        // discards it, because createStringArray reads the length that writeStringArray stores
        // itself. Set iteration order does not matter, since the entries go back into a set.
        out.writeInt(this.disabledFeatures.size());
        out.writeStringArray(this.disabledFeatures.toArray(new String[this.disabledFeatures.size()]));

        out.writeInt(this.enabledFeatures.size());
        out.writeStringArray(this.enabledFeatures.toArray(new String[this.enabledFeatures.size()]));

        // Everything from here on must stay in the exact order the Parcel constructor reads it. A
        // Parcel carries no field names, so a swap silently shifts every later value.
        out.writeString(this.accountId);
        out.writeString(this.homeUrl);
        out.writeString(this.name);
        out.writeString(this.legalName);
        out.writeString(this.showTerms);
        // The result is written by name and read back with valueOf. loginResult must therefore be
        // non-null here.
        out.writeString(this.loginResult.toString());
        out.writeString(this.ticket);
        out.writeLong(this.ticketTimeout);
        out.writeLong(this.deviceTimeout);

        out.writeLong(this.available2011Features);
        out.writeLong(this.available2012Features);
        out.writeLong(this.available2013Features);
        out.writeLong(this.available2014Features);
        out.writeLong(this.available2015Features);
        out.writeLong(this.available2016Features);
        out.writeLong(this.available2017Features);
        out.writeLong(this.available2018Features);
        out.writeLong(this.available2019Features);
        out.writeLong(this.available2020Features);
        out.writeLong(this.available2021Features);
        out.writeLong(this.available2022Features);

        // Also written by name and read back with TicketEncryptionMethod.valueOf, so the method
        // must be set before parceling.
        out.writeString(this.getTicketEncryptionMethod().toString());

        // Eleven flags packed into one array. The position in this array is the only link to each
        // field: the Parcel constructor reads an array of exactly 11 and assigns by index. Adding
        // a flag means changing both places and both counts.
        out.writeBooleanArray(new boolean[]{
            this.patient,
            this.readOnlyServer,
            this.admitted,
            this.allowRxRefill,
            this.showNonProductionWarning,
            this.inED,
            this.finlandEnv,
            this.careCompanionEnrolled,
            this.canRedirectToPasswordReset,
            this.maxPasswordResetTriesReached,
            this.usingBluetoothBeacons
        });
        out.writeString(this.nickname);
        out.writeString(this.myChartBrandingConfigurationUrl);
        out.writeString(this.bannerLogoFileName);
        // String lists are written with writeStringList and read back with readStringList into the
        // empty lists of the new object.
        out.writeStringList(this.allowedServiceAreas);
        out.writeString(this.nowContextId);
        out.writeStringList(this.allowedHosts);
        out.writeInt(colorIndex);
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so the content flags are 0.
        return 0;
    }

    //endregion Parcelable

    @Override
    public String getDeviceId() {
        return AppPreferences.getDeviceId();
    }

    @Override
    public String getAppId() {
        return MyChartManager.getAppId();
    }

    @Override
    public void updateToken(String ticket, TokenType tokenType) {
        // A null, empty or whitespace ticket is ignored, so the stored ticket and the refresh
        // notice are left alone.
        String localTicket = ticket;
        if (StringUtils.isNullOrWhiteSpace(localTicket))
            return;

        // Stores the new ticket in the session store, not in this object's ticket field. It is
        // encrypted with the session's selected method when one is recorded, and stored plain
        // otherwise. A selected method that is not numeric makes Integer.valueOf throw.
        SessionStore.putValue("keep_sTicket", !StringUtils.isNullOrEmpty(SessionStore.getSelectedMethod()) ?
                TicketEncryptionUtil.encrypt(localTicket,
                        TicketEncryptionMethod.getEnum(Integer.valueOf(SessionStore.getSelectedMethod()))) :
                localTicket);
        // Called only after the new ticket is stored, so refresh handling sees the updated value.
        TicketRefreshHandler.onTicketUpdated();
    }

    @Override
    public boolean isInMaintenanceMode() {
        return AppMaintenance.isActive();
    }

    @Override
    public String getLocale() {
        return LocaleUtil.getLocale();
    }

    @Override
    public String getUsername() {
        return authUsername;
    }

    @Override
    public String getIdentifier() {
        return accountId;
    }

    @Override
    public IPEPatient getPatient() {
        // Only a patient user has a patient record here, namely the session store's first access
        // at index 0. For everyone else this returns null. The color, name, nickname and photo
        // methods check for that null before falling back to this object's own fields.
        if (isPatient()) {
            return SessionStore.getPatientAccess(0);
        }

        return null;
    }

    @Override
    public String getWebServiceUrl(UrlType type) {
        // Only the one URL type checked here has an address. Every other type returns null.
        if (type == UrlType.Interconnect) {
            return MyChartManager.getUrlForWebServices();
        }

        return null;
    }

    @Override
    public String getToken(TokenType tokenType) {
        // Only the one token type checked here is served, from TokenUtil. Other types return null.
        if (tokenType == TokenType.MyChart) {
            return TokenUtil.getMyChartToken();
        }
        return null;
    }

    @Override
    public int getColor(Context context) {
        IPEPerson patient = getPatient();
        if (patient != null) {
            return patient.getColor(context);
        }

        // Looks up the server color scheme's color for this user's colorIndex. A result of 0 is
        // treated as no color, and the scheme's default color for this user is used instead.
        int color = SessionStore.getServer().getColorScheme().getColorForIndex(context, colorIndex);
        if (color == 0) {
            color = SessionStore.getServer().getColorScheme().getDefaultColor(context, this);
        }

        return color;
    }

    @Override
    public int getTextColor(Context context) {
        IPEPerson patient = getPatient();
        if (patient != null) {
            return patient.getTextColor(context);
        }

        // Same lookup as getColor but for the text color. 0 again means no color and falls through
        // to the default.
        int color = SessionStore.getServer().getColorScheme().getTextColorForIndex(context, colorIndex);
        if (color == 0) {
            color = SessionStore.getServer().getColorScheme().getDefaultTextColor(context, this);
        }

        return color;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullname() {
        // Fallback order: the patient record's full name, then a non-blank name, then the legal
        // name, which may itself be null.
        IPEPerson patient = getPatient();
        if (patient != null) {
            return patient.getFullname();
        } else if (!StringUtils.isNullOrWhiteSpace(getName())) {
            return getName();
        }

        return getLegalName();
    }

    @Override
    public String getNickname(Context context, boolean forceLoad) {
        String nickname;
        IPEPerson patient = getPatient();
        if (patient != null) {
            nickname = patient.getNickname(context, forceLoad);
        } else {
            nickname = this.nickname;
            // A blank stored nickname falls back to getFullname, which applies its own chain of
            // fallbacks.
            if (StringUtils.isNullOrWhiteSpace(nickname)) {
                nickname = getFullname();
            }
        }

        return nickname;
    }

    @Override
    public String getNickname() {
        // Passes a null Context and forceLoad false. When the user is a patient, the patient
        // record's getNickname receives that null Context.
        return getNickname(null, false);
    }

    @Override
    public Bitmap getPhoto(Context context, boolean defaultIfUnavailable) {
        IPEPerson patient = getPatient();
        if (patient != null) {
            return patient.getPhoto(context, defaultIfUnavailable);
        } else if (defaultIfUnavailable) {
            // Portrait edge length in pixels for 150 dp on this device. The decoded photo may be
            // null, and the portrait is still built from the color and nickname.
            int size = (int)UiUtil.convertDpToPixels(context, 150.0F);
            return UiUtil.createPortrait(context, decodePhoto(), getColor(context), getNickname(), size);
        } else {
            // With no default requested, this may return null when there is no photo or it cannot
            // be decoded.
            return decodePhoto();
        }
    }

    @Override
    public Bitmap getPhoto(Context context) {
        return getPhoto(context, true);
    }

    @Override
    public void updateColorIndex(int index) {
        colorIndex = index;
    }

    @Override
    public void updateNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(Bitmap photo) {
        // A non-null photo becomes the cache that decodePhoto returns first. Clearing the Base64
        // text on null stops decodePhoto from rebuilding the old picture on its next call.
        photoBitmap = photo;
        if (photo == null) {
            photoBase64 = "";
        }
    }

    /**
     * Decodes the photoBase64 to a photoBitmap and stores the value in photoBitmap and returns the
     * result.  This method first checks to see if there is a cached photoBitmap, if not, it
     * decodes the photoBase64 and returns the result back to the calling method
     * @return The decoded photoBase64 or cached photoBitmap if available
     */
    private Bitmap decodePhoto() {
        // The cache is checked first, so the Base64 text is decoded at most once while decoding
        // succeeds.
        if (photoBitmap != null)
            return photoBitmap;

        if (!StringUtils.isNullOrEmpty(photoBase64)) {
            // Base64.decode throws IllegalArgumentException on malformed text. If BitmapFactory
            // cannot make an image, it returns null, the cache stays null, and the next call tries
            // again.
            byte[] photoData = Base64.decode(photoBase64, Base64.DEFAULT);
            photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
        }

        return photoBitmap;
    }

    private void setReadOnlyServer(boolean readOnlyServer) {
        this.readOnlyServer = readOnlyServer;
    }

    /**
     * Gets the identifiers of any enabled service areas
     * @return ArrayList<String> of enabled service areas
     */
    public ArrayList<String> getAllowedServiceAreas() {
        return this.allowedServiceAreas;
    }

    /**
     * Gets this user's now context id
     *
     * @return this user's now context id
     */
    String getNowContextId() {
        return this.nowContextId;
    }

    /**
     * Gets the list of allowed hosts
     * @return The list of allowed hosts
     */
    public ArrayList<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Gets the SSO username used for the cache
     * @return The SSO username used for the cache
     */
    public String getSsoUsernameForCache() {
        return ssoUsernameForCache;
    }

    /**
     * Get whether this user is enrolled in Care Companion or not.
     * @return Whether this user is enrolled in Care Companion or not.
     */
    boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    /**
     * Get the MyChart branding configuration URL.
     * @return The MyChart branding configuration URL.
     */
    public String getMyChartBrandingConfigurationUrl() {
        return myChartBrandingConfigurationUrl;
    }

    /**
     * Get the banner logo file name.
     * @return The banner logo file name.
     */
    public String getBannerLogoFileName() {
        return bannerLogoFileName;
    }

    /**
     * Whether the user can redirect to the password reset page from the login page
     * @return Whether the user can redirect to the password reset page from the login  page
     */
    public boolean canRedirectToPasswordReset() {
        return canRedirectToPasswordReset;
    }

    /**
     * Get the user name used to authenticate.
     * @return the user name used to authenticate.
     */
    public String getAuthUsername() {
        return authUsername;
    }

    /**
     * Gets whether Bluetooth beacons are in use.
     * @return Whether Bluetooth beacons are in use.
     */
    public boolean isUsingBluetoothBeacons() {
        return usingBluetoothBeacons;
    }

    /**
     * Whether the maximum number of password reset tries has been reached
     * @return Whether the maximum number of password reset tries has been reached
     */
    public boolean isMaxPasswordResetTriesReached() {
        return maxPasswordResetTriesReached;
    }
    /**
     * Get the user's Color Index
     * @return The user's Color Index
     */
    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * Whether or not this user has this security point as enabled.
     * @param securityPoint The security point to be checked.
     * @return Whether or not this user has this security point as enabled.
     */
    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // Only the query is upper-cased. A stored feature name therefore matches only if it is
        // itself upper-case: "covidstatus" finds "COVIDSTATUS" but never "CovidStatus".
        return getEnabledFeatures().contains(securityPoint.toUpperCase());
    }

    /**
     * Gets the two-factor authentication status
     * @return The two-factor authentication status
     */
    public TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return twoFactorStatus;
    }

    /**
     * Gets the masked email of the user
     * @return The masked email of the user
     */
    public String getMaskedEmail() {
        return maskedEmail;
    }

    /**
     * Gets the masked phone of the user
     * @return The masked phone of the user
     */
    public String getMaskedPhone() {
        return maskedPhone;
    }

    /**
     * Gets the two factor allowed destinations of the user
     * @return The two factor allowed destinations of the user
     */
    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    /**
     * Gets consent status
     * @return CommunityUtil.CommunityConsentStatus
     */
    public CommunityUtil.CommunityConsentStatus getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    /**
     * Whether this user allows trusted devices
     * @return Whether this user allows trusted devices
     */
    public boolean isAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    String getPhotoBase64() {
        return photoBase64;
    }

    //endregion Methods

    /**
     * The organization's own wordings, "NAME=text" each.
     */
    public ArrayList<String> getExtraStrings() {
        return extraStrings;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Whether the user has no record of their own, only access to others'.
     */
    public boolean isInactive() {
        // Simply the inverse of the patient flag, which defaults to true and is set from the
        // reply.
        return !patient;
    }

    /**
     * Whether the user may open records other than their own.
     */
    public boolean isProxyUser() {
        // Scans every access in the session store and stops at the first proxy access. With no
        // accesses at all, the result is false.
        for (PatientAccess access : SessionStore.getPatientAccesses()) {
            if (access.isProxyAccess()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPushTokenRegistered() {
        return pushTokenRegistered;
    }

    public void setPushTokenRegistered(boolean registered) {
        pushTokenRegistered = registered;
    }

    /**
     * The server's maintenance state at login.
     */
    public AppMaintenance.MaintenanceInfo getMaintenanceInfo() {
        // A new object is built on every call, from the read-only server flag.
        return new AppMaintenance.MaintenanceInfo(readOnlyServer);
    }

    public LoginSettings getLoginSettings() {
        // Turns the millisecond device timeout back into whole minutes by integer division. For
        // example, 1,200,000 gives 20, and 90,000 gives 1 because the remainder is dropped.
        return new LoginSettings(deviceTimeout / 60000);
    }

    @Override
    public boolean canAccessCovidStatus() {
        // Both must hold: the 2020 COVID_STATUS bit as the session store reports it, and the
        // upper-case security point in this user's enabled features.
        return SessionStore.hasFeature2020(Available2020Features.COVID_STATUS) && hasSecurityPoint("COVIDSTATUS");
    }

    /**
     * Reads what {@link #writeToParcel(Parcel, int)} wrote, in its order.
     */
    protected AuthenticateResponse(Parcel in) {
        // Reads and drops the size that writeToParcel wrote ahead of each array, since
        // createStringArray reads its own length.
        in.readInt();
        this.disabledFeatures.addAll(Arrays.asList(in.createStringArray()));
        in.readInt();
        this.enabledFeatures.addAll(Arrays.asList(in.createStringArray()));
        this.accountId = in.readString();
        this.homeUrl = in.readString();
        this.name = in.readString();
        this.legalName = in.readString();
        this.showTerms = in.readString();
        // valueOf throws if the parceled name is not a LoginResult constant.
        this.loginResult = AuthenticationService.LoginResult.valueOf(in.readString());
        this.ticket = in.readString();
        this.ticketTimeout = in.readLong();
        this.deviceTimeout = in.readLong();
        this.available2011Features = in.readLong();
        this.available2012Features = in.readLong();
        this.available2013Features = in.readLong();
        this.available2014Features = in.readLong();
        this.available2015Features = in.readLong();
        this.available2016Features = in.readLong();
        this.available2017Features = in.readLong();
        this.available2018Features = in.readLong();
        this.available2019Features = in.readLong();
        this.available2020Features = in.readLong();
        this.available2021Features = in.readLong();
        this.available2022Features = in.readLong();
        // Likewise throws if the parceled method name is not a constant.
        this.ticketEncryptionMethod = TicketEncryptionMethod.valueOf(in.readString());
        // The length must equal the eleven flags written. The indexes below mirror the order of
        // the array in writeToParcel.
        boolean[] flags = new boolean[11];
        in.readBooleanArray(flags);
        this.patient = flags[0];
        this.readOnlyServer = flags[1];
        this.admitted = flags[2];
        this.allowRxRefill = flags[3];
        this.showNonProductionWarning = flags[4];
        this.inED = flags[5];
        this.finlandEnv = flags[6];
        this.careCompanionEnrolled = flags[7];
        this.canRedirectToPasswordReset = flags[8];
        this.maxPasswordResetTriesReached = flags[9];
        this.usingBluetoothBeacons = flags[10];
        this.nickname = in.readString();
        this.myChartBrandingConfigurationUrl = in.readString();
        this.bannerLogoFileName = in.readString();
        // readStringList fills the list field, which is still empty in a freshly constructed
        // object.
        in.readStringList(this.allowedServiceAreas);
        this.nowContextId = in.readString();
        in.readStringList(this.allowedHosts);
        this.colorIndex = in.readInt();
    }

    /**
     * The Parcelable factory Android uses to rebuild instances. It hands the Parcel straight to
     * the protected constructor, which reads it in writeToParcel's order.
     */
    public static final Creator<AuthenticateResponse> CREATOR = new Creator<AuthenticateResponse>() {
        @Override
        public AuthenticateResponse createFromParcel(Parcel source) {
            return new AuthenticateResponse(source);
        }

        @Override
        public AuthenticateResponse[] newArray(int size) {
            // Supplies a typed array of the requested size, with every slot null.
            return new AuthenticateResponse[size];
        }
    };
}
