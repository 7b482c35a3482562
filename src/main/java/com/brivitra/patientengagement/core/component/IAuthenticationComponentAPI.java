/*
 * Declares the authentication component's contract: two-factor onboarding, opt-in, challenge and
 * enrollment screens, logins with restricted access tokens, and the data a login attempt carries.
 * Restricted access tokens are addressed by RestrictedAccessTokenType; the create, recreate, get,
 * remove and login methods below take that type, and their outcomes come back through
 * ICreateRestrictedAccessTokenListener or IRestrictedAccessTokenLoginListener. IPhonebookEntry
 * describes one organization's login settings, and LoginRequest bundles such an entry with
 * credentials and an AuthType. ITwoFactorInformation extends Serializable, so it can be put into
 * an Intent or Bundle, and getIntentForTwoFactorEnrollment takes it as an argument.
 */
package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface for interacting with the authentication API.
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {

    /**
     * Gets the fragment used for 2fa onboarding
     *
     * @return The fragment for 2fa onboarding
     */
    Fragment getFragmentForTwoFactorOnboarding(UserContext userContext);

    /**
     * Gets the fragment used for 2fa opt-in at login
     *
     * @return The fragment for use with current organization
     */
    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Returns true if the current server supports 2fa onboarding for the user
     */
    boolean supportsTwoFactorOptIn(UserContext userContext);

    public enum RestrictedAccessTokenType
    {
        @SerializedName("2")
        PreloginCovidStatus(2);

        /**
         * Set only by the constructor; getValue reads it and fromValue matches against it.
         */
        private int _value;

        RestrictedAccessTokenType(int value) {
            this._value = value;
        }

        /**
         * Linear scan over values(). For example, fromValue(2) returns PreloginCovidStatus, while
         * any other int such as 0 falls through the loop and returns null, so callers must handle
         * null.
         */
        public static RestrictedAccessTokenType fromValue(int value){
            for(RestrictedAccessTokenType tokenType : RestrictedAccessTokenType.values()){
                if(tokenType.getValue() == value){
                    return tokenType;
                }
            }
            return null;
        }

        public int getValue(){
            return _value;
        }
    }

    /**
     * Per-organization login settings: branding colors and banner, login labels, support contacts,
     * the saved username and which login methods are on. The color and banner width getters take a
     * Context to produce their values.
     */
    public interface IPhonebookEntry
    {
        String getLoginImageUrl();

        String getCountry();

        String getSupportEmailAddress();

        String getBrandName();

        String getLoginPwLabel();

        String getLocations();

        String getSupportPhoneNumber();

        String getSavedUsername();

        String getLoginIdLabel();

        String getFaqUrl();

        void saveUsername(String username);

        String getUrl();

        String getEntryId();

        int getPrimaryColor(Context context);

        String getEntryName();

        String getWebsiteName();

        boolean hasSupportInfo();

        boolean isSaveUsernameEnabled();

        boolean isLocked();

        boolean isUsernamePasswordLoginEnabled();

        /**
         * Setter, so an entry is mutable and whether it remembers the username can change after it is loaded.
         */
        void setSaveUsernameEnabled(boolean enabled);

        boolean isDefault();

        boolean isBiometricLoginAvailable(Context context);

        int getNeutralButtonColor(Context context);

        int getBannerWidth(Context context);

        Bitmap getBanner();

        int getLoginBgColor(Context context);

        String getCustomLoginUrl();

        /**
         * The wildcard type ? extends String lets callers read elements as String but not add to
         * the collection.
         */
        Collection<? extends String> getAllowedHosts();

        void clearSavedUsername();

        void updateSecondaryLoginSettings(Context context);
    }

    /**
     * Outcome of loginWithRestrictedAccessToken: success hands over the PatientContext of the new
     * session, failure an error string.
     */
    public interface IRestrictedAccessTokenLoginListener
    {
        public void onLoginSuccess(PatientContext patientContext);
        public void onLoginError(String error);
    }

    /**
     * Outcome of createRestrictedAccessToken and recreateRestrictedAccessTokenIfNeeded, which both
     * take this listener.
     */
    public interface ICreateRestrictedAccessTokenListener
    {
        public void onSuccess();
        public void onTokenError(String error);
    }

    public interface IRestrictedAccessToken
    {
        public boolean isExpired();

        /**
         * Whether the token can still be used: not expired and not revoked.
         */
        public boolean isValid();

        /**
         * The organization server the token was made on.
         */
        public String getServerIdentifier();

        /**
         * The user the token was made for.
         */
        public String getUsername();

        public String getToken();

        public String getTokenType();
    }

    /**
     * Checks for a token of the given type from one organization's server; the token getter below
     * takes only the type.
     */
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType tokenType, String serverIdentifier);

    /**
     * Takes the same arguments and listener as createRestrictedAccessToken, so a caller can switch
     * between the two calls without other changes.
     */
    public void recreateRestrictedAccessTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType tokenType, String patientId, ICreateRestrictedAccessTokenListener listener);

    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType tokenType);

    public void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType tokenType, String patientId, ICreateRestrictedAccessTokenListener listener);

    /**
     * Takes only the token type; the variant below also takes a UserContext for the server side of
     * the removal.
     */
    public void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType tokenType);

    public void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType tokenType, UserContext userContext);

    /**
     * Combines the stored token of the given type with the phonebook entry of the organization and
     * a theme; the result arrives on the listener, not as a return value.
     */
    public void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType tokenType, IPhonebookEntry phonebookEntry, IPETheme theme, IRestrictedAccessTokenLoginListener listener);

    public boolean hasCurrentRestrictedAccessSession();

    public void clearCurrentRestrictedAccessSession();

    public IPEOrganization getCurrentRestrictedAccessOrganization();

    public interface ITwoFactorInformation extends Serializable
    {
        public boolean isRequired();

        public boolean getDetail();
    }

    /**
     * The result arrives on one of two listeners: the complete listener receives the
     * ITwoFactorInformation and the error listener receives failures. That information can then
     * feed getFragmentForTwoFactorOptIn or getIntentForTwoFactorEnrollment.
     */
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> listener,
                                         OnWebServiceErrorListener errorListener);

    /**
     * Returns a class rather than an Intent, so the caller builds the Intent that starts the login
     * Activity.
     */
    public Class<? extends Activity> getClassForLogin();

    /**
     * Class for requesting a user login, specifying both the login information and the login type
     */
    public static class LoginRequest {

        /**
         * Kinds of login a LoginRequest can ask for.
         */
        public enum AuthType {
            PASSWORD,
            DEVICE_TOKEN,
            TOKEN
        }

        private IPhonebookEntry phonebookEntry;
        private String userId;
        private String password;
        private AuthType authType;
        private boolean rememberMe;
        /**
         * False unless the six-argument constructor sets it.
         */
        private boolean biometric;

        /**
         * Five-argument form with biometric fixed at false. For example, new LoginRequest(entry,
         * "id", "pw", AuthType.PASSWORD, true) gives isBiometric() false and isRememberMe() true.
         */
        public LoginRequest(IPhonebookEntry phonebookEntry, String userId, String password, AuthType authType, boolean rememberMe) {
            this.phonebookEntry = phonebookEntry;
            this.userId = userId;
            this.password = password;
            this.authType = authType;
            this.rememberMe = rememberMe;
            this.biometric = false;
        }

        /**
         * Same as above but with biometric set by the caller. Fields are stored as given without
         * null checks, and the class has no setters, so a request cannot change after
         * construction.
         */
        public LoginRequest(IPhonebookEntry phonebookEntry, String userId, String password, AuthType authType, boolean rememberMe, boolean biometric) {
            this.phonebookEntry = phonebookEntry;
            this.userId = userId;
            this.password = password;
            this.authType = authType;
            this.rememberMe = rememberMe;
            this.biometric = biometric;
        }

        public AuthType getAuthType() {
            return authType;
        }

        public String getPassword() {
            return password;
        }

        public IPhonebookEntry getPhonebookEntry() {
            return phonebookEntry;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isRememberMe() {
            return rememberMe;
        }

        public boolean isBiometric() {
            return biometric;
        }
    }

    /**
     * Takes the offered method choices as a String array and a flag for whether pressing back may
     * cancel the screen; the two trailing Strings are passed through as given.
     */
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext currentUser, String[] methodOptions,
                                                      boolean isCancelOnBackPressedAllowed, String forgerySessionId, String challengeToken);

    /**
     * Takes an ITwoFactorInformation such as one loaded through loadTwoFactorInformation.
     */
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation);
}
