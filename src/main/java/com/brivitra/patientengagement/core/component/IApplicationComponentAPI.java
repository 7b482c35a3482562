package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Interface for interacting with general / cross-component APIs.
 */
public interface IApplicationComponentAPI extends IComponentAPI {

	/**
	 * Every component API interface extends IComponentAPI, so this general API is looked up the
	 * same way as the feature components.
	 */
	UserContext getUserContext();

	String getUserName();

    String getEnvironmentName();

    boolean isAccessibilityEnabled();

    boolean isTablet();

    boolean isOffline();

    boolean isReady();

    boolean isInitialized();

    boolean isLoggedIn();

    boolean isDebugMode();

    String getAppVersion();

    void logout(Context context);

    void refresh();

    void clearSession();

    void reset();

    void startSession(Context context);

    String getDeviceId();

	/**
	 * Opens the given person through this cross-component API rather than through a feature
	 * component.
	 */
	void openPerson(Context context, IPEPerson person);

    String getBaseUrl();

    boolean isSessionActive();

    String getSessionSummary(Context context);

    PatientContext getPatientContext();
}
