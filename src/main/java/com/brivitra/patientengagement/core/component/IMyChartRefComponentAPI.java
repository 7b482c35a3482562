package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

    Context getAppContext();

    Locale getDefaultLocale();
    
    Locale getLocale();

    /**
     * The app's language as a language tag, such as "en-US", or only its language ("en").
     */
    String getLanguageTag(boolean languageOnly);

    String getUrlScheme();

    void setUrlScheme(String deepLinkScheme);

    /**
     * The protect flag controls whether the value is stored in protected form.
     */
    void storeSetting(String key, String value, boolean protect);
    
    /**
     * Returns a raw AsyncTask; the caller starts it and must keep it from running more than once.
     */
    AsyncTask getValidationTask(String metadataUrl, String appUrl);


    boolean isBiometricSupported(Context context);

    boolean isPasscodeSupported(Context context);
    
    boolean shouldShowPrompt();
    
    String resolveString(String sh);
    
    IPETheme getTheme();
    
    /**
     * Stores a value under the key; the parameter name refers to an activation code.
     */
    void storeKeyValue(String key, String activationCode);
    
    boolean isEnabled();

    boolean isMyChartRefEnabled();

    boolean isSecondaryLoginEnabled();

    boolean isSecondaryLoginRequired();

    String getAppName(Context context);

    String getDeviceName(Context context);

    /**
     * useLogin has the same role as in getLoginUrl.
     */
    String buildUrl(String url, boolean useLogin);

    String getLoginUrl(boolean useLogin);
    
    void setValue(String key, boolean enabled);

    boolean isPasscodeSet();

    Date parseDate(String code);
    
    /**
     * The parameter named passcode turns secure mode on or off.
     */
    void setSecureMode(boolean passcode);
    
    /**
     * Secondary login image and activation code are passed through; fromEnv marks where the launch
     * came from.
     */
    Intent getSecondaryLoginIntent(PatientContext patientContext, Context context, String secondaryLoginImage, String activationCode, boolean fromEnv);

    List<SecondaryLoginMethod> getSecondaryLoginMethods(Context context);

    boolean isDeviceSecure();

    Class<? extends Activity> getLoginActivityClass();

    Intent getMyChartRefIntent(PatientContext patientContext, Context context, String hostname);

    /**
     * Extends getMyChartRefIntent with host, image and template strings, all passed positionally.
     */
    Intent getMyChartRefIntentWithParams(PatientContext patientContext, Context context, String hostname, String host,
                                         String image, String tpl);

    Intent getDeepLinkIntent(Context context, IDeepLink link);

    Intent getSettingsIntent(Context context);

    /**
     * Many positional strings and booleans; keep the declared order, since swapped values of the
     * same type still compile.
     */
    View createMyChartRefView(Context context, String env, String image, String footer, String footerUrl, String code,
                              boolean addVetCodeBtn, boolean addSecLoginBtn, boolean addBackGroundPlaceHolder, boolean addEpicMessage,
                              String appTitle, boolean useTransparent, String action, String mode);

    void clearCache();

    void refreshConfig(Context context);

    void showPasscodeSetup(Context context);

    void resetSession();

    void launchMyChartRef( Context context);

    /**
     * Takes no context, so access does not depend on a patient.
     */
    ComponentAccessResult getMyChartRefAccess();

    /**
     * Whether the user may deactivate their account.
     */
    ComponentAccessResult getAccountDeactivationAccess();

}
