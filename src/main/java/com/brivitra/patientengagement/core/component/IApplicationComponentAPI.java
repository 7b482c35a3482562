/*
 * Declares the app-wide operations other components reach through one interface. It covers reading
 * the app's identity, version, URLs and mode flags, and getting the current user and patient
 * contexts. It also changes app state through refresh, clear, reset and restart calls, and selects
 * the person in view. Methods that touch Android take a Context from the caller, while plain
 * getters take none.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Interface for interacting with general / cross-component APIs.
 */
public interface IApplicationComponentAPI extends IComponentAPI {

	UserContext getUserContext();

	String getApplicationKey();

    String getEnvironment();

    boolean isBrandedApp();

    boolean isRightToLeft();

    boolean isOffline();

    boolean isLocaleOverridden();

    boolean isAppExpired();

    boolean isReferenceApp();

    boolean isSelfSubmittedApp();

    String getAppVersion();

    void restartAppAndReset(Context context);

    void refreshAppState();

    void clearAppState();

    void resetAppState();

    void restartApp(Context context);

    String getAppId();

	void selectPerson(Context context, IPEPerson person);

    String getBaseUrl();

    boolean isEpicSubmittedApp();

    /**
     * Unlike getAppId and getBaseUrl, this organization lookup needs a Context argument.
     */
    String getServerOrganizationId(Context context);

    PatientContext getPatientContext();

    String getPrivacyPolicyURL();

    boolean shouldEnableLogoutButton();

    boolean isWebSessionToolOn();

    void refreshAlerts(Context context);
}
