package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Interface for interacting with the MyChartRef APIs.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {

    /////// ENUMS //////

    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC,
        TOUCHID,
        FACEID
    }

    /**
     * The identifier of the person whose record the user chose to open first; null before a choice.
     */
    String getSelectedPersonIdentifier(String userIdentifier);

    void setSelectedPersonIdentifier(String userIdentifier, String personIdentifier);

    Context getApplicationContext();

    Locale getDeviceLocale();
    
    Locale getCurrentLocale();

    String getLocaleCode();

    void saveValue(String key);

    /**
     * The encrypted flag controls whether the value is stored in protected form.
     */
    void storeValue(String key, String value, boolean encrypted);
    
    /**
     * Registers this device's push token, and keeps the secondary login token it was given.
     */
    void registerDevice(String primaryToken, String secondaryToken);


    boolean shouldUseNewLogin(Context context);

    boolean areAppPreferencesEnabled(Context context);
    
    boolean isCustomServerEnabled();
    
    String getValue(String key);
    
    IPETheme getTheme();
    
    /**
     * Sets a value under the key for this session.
     */
    void setValue(String key, String value);
    
    boolean isDifferentUserSaved();

    boolean hasPreloginCovidStatusAccess();

    boolean isFullyAuthenticated();

    boolean isPreferenceEnabled();

    String getAppName(Context context);

    String getBrandingLaunchScheme(Context context);

    /**
     * forceRefresh reads the value stored on the device, not the one set for the session.
     */
    String readValue(String key, boolean forceRefresh);

    /**
     * The app's language as a language tag, such as "en-US", or only its language ("en").
     */
    String getLanguageTag(boolean languageOnly);
    
    void enableServer(String serverId, boolean isGUID);

    boolean canShowHomePage();

    Date parseServerDate(String date);
    
    /**
     * Turns the app's preferences on or off.
     */
    void setFlag(boolean val);
    
    /**
     * The encounter's CSN is passed through; launchBridge opens the scheduling page through the
     * health reminder's bridge.
     */
    Intent getHealthReminderSchedulingIntent(PatientContext patientContext, Context context, String userId, String encounterCSN, boolean launchBridge);

    List<SecondaryLoginMethod> getSecondaryLoginMethods(Context context);

    boolean shouldHideToolBar();

    Class<? extends Activity> getLoginActivityClass();

    Intent getOnDemandVideoVisitIntent(PatientContext patientContext, Context context, String userId);

    /**
     * Extends getOnDemandVideoVisitIntent's arguments with the topic's id, program and name, all
     * passed positionally.
     */
    Intent getHealthAdvisoryMarkCompleteIntent(PatientContext patientContext, Context context, String userId, String topicId,
                                         String programName, String topicName);

    Intent getMainActivityIntent(Context context, IDeepLink deepLink);

    Intent getPreferencesIntent(Context context);

    /**
     * Many positional strings and booleans; keep the declared order, since swapped values of the
     * same type still compile.
     */
    View getProviderView(Context context, String providerId, String providerName, String specialty, String locationName, String originalProviderId,
                              boolean isReferral, boolean isPreferred, boolean isOnCallProvider, boolean isPCP,
                              String visitId, boolean loadLazy, String mobileImageUrl, String credentialDisplayText);

    void clearUser();

    void performAsyncLoginTasks(Context context);

    void deleteToken(Context context);

    void clearPreferences();

    void clearLoginData( Context context);

    /**
     * Takes no context, so access does not depend on a patient: whether the user may deactivate
     * their account.
     */
    ComponentAccessResult getAccountDeactivationAccess();

    /**
     * The token a device-token login to the organization of the key sends; null when none.
     */
    String getDeviceLoginToken(String tokenKey);

    String getDeviceTokenLoginUsername(String tokenKey);

    void onMaxAttemptsReachedForBiometrics(Context context, String username);

    /**
     * The tries left before secondary login locks; all of them when the passcode was right.
     */
    int tryPasscodeLogin(Context context, String username, String passcode);

    Intent getEULAIntent(Context context);

    Intent getTermsAndConditionsActivity(Context context);

    Intent getPasswordChangeExpireActivity(Context context);

}
