/*
 * Holds a login answer read from JSON with Gson. Each field's SerializedName gives its JSON key,
 * and the class has only getters, so values are set by deserialization and never changed by the
 * code here. Three enums are matched by the numbers the server sends as strings, while Status is
 * matched by its constant names. Fields missing from the JSON keep Java defaults: null for
 * objects, strings and arrays, false for booleans, 0 for numbers.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer to a login through the authentication component, as its JSON names it.
 */
public class AuthenticateResponse {
    /**
     * Whether terms or a proxy disclaimer must be accepted before the session opens.
     */
    public enum ShowTerms {
        /**
         * Gson matches the JSON value "0", "1" or "2" by these names, not by constant name or
         * ordinal. Any other value leaves the field null.
         */
        @SerializedName("0") None,
        @SerializedName("1") UpdatedTerms,
        @SerializedName("2") ProxyDisclaimerOnly
    }

    /**
     * How the login went.
     */
    public enum Status {
        /**
         * Without SerializedName, the JSON must hold the constant name exactly, e.g.
         * "PasswordExpired". Other text gives a null status.
         */
        Success,
        Failed,
        LoginServerError,
        AppVersionTooLow,
        PasswordExpired,
        MaxAttemptsExceededCanResetPassword
    }

    /**
     * The two-factor state of the login, as the server numbers it.
     */
    public enum TwoFactorStatus {
        /**
         * Each serialized name equals the int value. "8" gives EnrollmentRequired with getValue 8,
         * while "3" to "7" match no constant and leave the field null.
         */
        @SerializedName("0") Unknown(0),
        @SerializedName("1") CodeSent(1),
        @SerializedName("2") NotRequired(2),
        @SerializedName("8") EnrollmentRequired(8);

        private final int value;

        TwoFactorStatus(int value) {
            this.value = value;
        }

        /**
         * Returns the server's number as an int, e.g. 1 for CodeSent.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * How the session ticket is stored on the device, as the server numbers it.
     */
    public enum TicketEncryptionMethod {
        /**
         * The only constant, so the only JSON value that deserializes is "0".
         */
        @SerializedName("0") NO_ENCRYPTION(0);

        private final int value;

        TicketEncryptionMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The method with the value, or NO_ENCRYPTION.
         */
        public static TicketEncryptionMethod getEnum(int value) {
            // Linear search over the constants: getEnum(0) returns NO_ENCRYPTION. Any other value,
            // e.g. 5, finds no match and falls through to the same default, unlike Gson, which
            // leaves the field null for "5".
            for (TicketEncryptionMethod method : values()) {
                if (method.value == value) {
                    return method;
                }
            }
            return NO_ENCRYPTION;
        }
    }

    /**
     * The features and security points turned on or off for the user.
     */
    public static class FeatureInformation {
        /**
         * Both lists are null when the JSON omits them.
         */
        @SerializedName("EnabledFeatures")
        private List<String> enabledFeatures;
        @SerializedName("DisabledFeatures")
        private List<String> disabledFeatures;
        /**
         * Primitive, so false when absent.
         */
        @SerializedName("AllowRxRefill")
        private boolean allowRxRefill;

        public List<String> getEnabledFeatures() {
            return enabledFeatures;
        }

        public List<String> getDisabledFeatures() {
            return disabledFeatures;
        }

        public boolean isAllowRxRefill() {
            return allowRxRefill;
        }
    }

    @SerializedName("AccountID")
    private String accountID;
    @SerializedName("HomeUrl")
    private String homeUrl;
    @SerializedName("Name")
    private String name;
    @SerializedName("LegalName")
    private String legalName;
    @SerializedName("ShowTerms")
    private ShowTerms showTerms;
    @SerializedName("Status")
    private Status status;
    @SerializedName("Ticket")
    private String ticket;
    /**
     * Primitive, so 0 when absent.
     */
    @SerializedName("TicketTimeout")
    private long ticketTimeout;
    /**
     * In milliseconds, as the ticket timeout.
     */
    @SerializedName("DeviceTimeout")
    private long deviceTimeout;
    @SerializedName("IsPatient")
    private boolean patient;
    @SerializedName("ReadOnlyServer")
    private boolean readOnlyServer;
    @SerializedName("IsAdmitted")
    private boolean admitted;
    @SerializedName("IsInED")
    private boolean inED;
    @SerializedName("ShowNonProductionWarning")
    private boolean showNonProductionWarning;
    /**
     * One long field per year name, 2011 through 2022, twelve in all, each 0 when missing.
     */
    @SerializedName("Available2011Features")
    private long available2011Features;
    @SerializedName("Available2012Features")
    private long available2012Features;
    @SerializedName("Available2013Features")
    private long available2013Features;
    @SerializedName("Available2014Features")
    private long available2014Features;
    @SerializedName("Available2015Features")
    private long available2015Features;
    @SerializedName("Available2016Features")
    private long available2016Features;
    @SerializedName("Available2017Features")
    private long available2017Features;
    @SerializedName("Available2018Features")
    private long available2018Features;
    @SerializedName("Available2019Features")
    private long available2019Features;
    @SerializedName("Available2020Features")
    private long available2020Features;
    @SerializedName("Available2021Features")
    private long available2021Features;
    @SerializedName("Available2022Features")
    private long available2022Features;
    /**
     * Filled by Gson, so it is null for unknown values, where getEnum would give NO_ENCRYPTION.
     */
    @SerializedName("Method")
    private TicketEncryptionMethod method;
    @SerializedName("TwoFactorStatus")
    private TwoFactorStatus twoFactorStatus;
    /**
     * Kept as the raw string. No parsing happens here.
     */
    @SerializedName("TwoFactorAllowedDestinations")
    private String twoFactorAllowedDestinations;
    @SerializedName("AllowTrustedDevices")
    private boolean allowTrustedDevices;
    @SerializedName("MaskedEmail")
    private String maskedEmail;
    @SerializedName("MaskedPhone")
    private String maskedPhone;
    @SerializedName("DisplayName")
    private String displayName;
    /**
     * 0 when absent, the same as a sent 0.
     */
    @SerializedName("CommunityConsentStatus")
    private int communityConsentStatus;
    @SerializedName("IsFinlandEnv")
    private boolean finlandEnv;
    /**
     * This and the other array fields are null when the key is missing, so callers check before
     * iterating.
     */
    @SerializedName("AllowedServiceAreas")
    private String[] allowedServiceAreas;
    @SerializedName("NowContextID")
    private String nowContextID;
    @SerializedName("AllowedHosts")
    private String[] allowedHosts;
    @SerializedName("SsoUsernameForCache")
    private String ssoUsernameForCache;
    @SerializedName("IsCareCompanionEnrolled")
    private boolean careCompanionEnrolled;
    @SerializedName("MyChartBrandingConfigurationUrl")
    private String myChartBrandingConfigurationUrl;
    /**
     * The JSON key is "Photo". The string is stored as received, with no decoding here.
     */
    @SerializedName("Photo")
    private String photoBase64;
    @SerializedName("ColorIndex")
    private int colorIndex;
    @SerializedName("CanRedirectToPasswordReset")
    private boolean canRedirectToPasswordReset;
    @SerializedName("MaxPasswordResetTriesReached")
    private boolean maxPasswordResetTriesReached;
    @SerializedName("IsUsingBluetoothBeacons")
    private boolean usingBluetoothBeacons;
    @SerializedName("AuthUsername")
    private String authUsername;
    @SerializedName("BannerLogoFileName")
    private String bannerLogoFileName;
    @SerializedName("EducationContentSourceFlags")
    private String[] educationContentSourceFlags;
    @SerializedName("ExtraStrings")
    private String[] extraStrings;
    @SerializedName("Tags")
    private String[] tags;
    /**
     * A nested object with its own keys, null when absent.
     */
    @SerializedName("FeatureInformation")
    private FeatureInformation featureInformation;

    public String getAccountID() {
        return accountID;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getName() {
        return name;
    }

    public String getLegalName() {
        return legalName;
    }

    public ShowTerms getShowTerms() {
        return showTerms;
    }

    public Status getStatus() {
        return status;
    }

    public String getTicket() {
        return ticket;
    }

    public long getTicketTimeout() {
        return ticketTimeout;
    }

    public long getDeviceTimeout() {
        return deviceTimeout;
    }

    public boolean isPatient() {
        return patient;
    }

    public boolean isReadOnlyServer() {
        return readOnlyServer;
    }

    public boolean isAdmitted() {
        return admitted;
    }

    public boolean isInED() {
        return inED;
    }

    public boolean isShowNonProductionWarning() {
        return showNonProductionWarning;
    }

    public long getAvailable2011Features() {
        return available2011Features;
    }

    public long getAvailable2012Features() {
        return available2012Features;
    }

    public long getAvailable2013Features() {
        return available2013Features;
    }

    public long getAvailable2014Features() {
        return available2014Features;
    }

    public long getAvailable2015Features() {
        return available2015Features;
    }

    public long getAvailable2016Features() {
        return available2016Features;
    }

    public long getAvailable2017Features() {
        return available2017Features;
    }

    public long getAvailable2018Features() {
        return available2018Features;
    }

    public long getAvailable2019Features() {
        return available2019Features;
    }

    public long getAvailable2020Features() {
        return available2020Features;
    }

    public long getAvailable2021Features() {
        return available2021Features;
    }

    public long getAvailable2022Features() {
        return available2022Features;
    }

    /**
     * May be null, unlike the result of TicketEncryptionMethod.getEnum.
     */
    public TicketEncryptionMethod getMethod() {
        return method;
    }

    public TwoFactorStatus getTwoFactorStatus() {
        // Null when the JSON held an unmatched number or no TwoFactorStatus.
        return twoFactorStatus;
    }

    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    public boolean isAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    public String getMaskedEmail() {
        return maskedEmail;
    }

    public String getMaskedPhone() {
        return maskedPhone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    public boolean isFinlandEnv() {
        return finlandEnv;
    }

    public String[] getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    public String getNowContextID() {
        return nowContextID;
    }

    public String[] getAllowedHosts() {
        return allowedHosts;
    }

    public String getSsoUsernameForCache() {
        return ssoUsernameForCache;
    }

    public boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    public String getMyChartBrandingConfigurationUrl() {
        return myChartBrandingConfigurationUrl;
    }

    public String getPhotoBase64() {
        return photoBase64;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public boolean canRedirectToPasswordReset() {
        return canRedirectToPasswordReset;
    }

    public boolean isMaxPasswordResetTriesReached() {
        return maxPasswordResetTriesReached;
    }

    public boolean isUsingBluetoothBeacons() {
        return usingBluetoothBeacons;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public String getBannerLogoFileName() {
        return bannerLogoFileName;
    }

    public String[] getEducationContentSourceFlags() {
        // Returns the stored array itself, so a caller's change to its elements shows in this
        // object.
        return educationContentSourceFlags;
    }

    /**
     * The organization's own wordings, "NAME=text" each.
     */
    public String[] getExtraStrings() {
        return extraStrings;
    }

    /**
     * The same array object is returned on every call, and null when absent.
     */
    public String[] getTags() {
        return tags;
    }

    public FeatureInformation getFeatureInformation() {
        // Returns the nested object itself. Callers reach its lists through it and must check it
        // and them for null.
        return featureInformation;
    }
}
