/*
 * Registers this device's push token with the server as background work. Each run needs a stored
 * organization ID, turns push status on if it was still unknown, and clears the stored token. It
 * then uses the token passed in by CustomFcmListenerService or, if there is none, asks Firebase
 * for one. The token is stored and sent through DeviceRegistrar. Every outcome past the
 * organization check ends in setTokenSent, which records success in shared preferences, refreshes
 * alerts on a change to success and broadcasts the result locally.
 */
package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceRegistrar;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.ComponentHelper;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.StringUtil;

public class RegistrationIntentService extends JobIntentService {

	/**
	 * JobIntentService expects the same job ID on every enqueue for this class, so this stays
	 * fixed.
	 */
	public static final int JOB_ID = 1293831120;

	public static void enqueue(Context context, Intent intent) {
		enqueueWork(context, RegistrationIntentService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Without an organization ID nothing runs, not even a failure broadcast.
		if (StringUtils.isNullOrEmpty(AppPreferences.getOrganizationId())) {
            return;
        }

		// An unknown status is set to ON and the phonebook is refreshed; any other stored status
		// is left as is.
		if (Device.loadPnStatus() == Device.PnStatus.UNKNOWN) {
			Device.storePnStatus(Device.PnStatus.ON);
			PhonebookLoader.refresh();
		}

		// Clear the stored token until a new one is registered
		AppPreferences.setPushToken("");

		// An empty token extra falls back to fetchToken, just like a missing one.
		if (intent.hasExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN)) {
			// Token is received from onNewToken call-back
			String firebaseToken = intent.getStringExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN);
			if (!StringUtils.isNullOrEmpty(firebaseToken)) {
				registerDevice(firebaseToken);
			} else {
				fetchToken();
			}
		} else {
			fetchToken();
		}
	}

	/**
	 *
	 * @param success did we complete saving
	 */
	private void setTokenSent(boolean success) {
		// The stored flag is read before it is overwritten, so alerts refresh only on a change
		// from not sent to sent: false then true refreshes, true then true does not.
		if (success && !SharedPrefs.getBoolean("WPSentTokenToServer")) {
			// First successful registration: update the push notification alerts.
			AlertManager.getInstance().refreshAlerts(getApplicationContext(), SessionStore.getUser());
		}

		// A failure resets the flag to false, so the next success refreshes alerts again.
		SharedPrefs.putBoolean("WPSentTokenToServer", success);

		broadcastRegistrationResult(success);
	}

	private void broadcastRegistrationResult(boolean success) {
		// Notify UI that registration has completed.
		Intent registrationComplete = new Intent("WPRegistrationComplete");
		registrationComplete.putExtra("WPRegistrationCompleteResult", success);
		// Receivers of "WPRegistrationComplete" get the result in the WPRegistrationCompleteResult
		// extra.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	private void fetchToken() {
		FirebaseApp firebaseApp = ComponentHelper.getFirebaseApp(this);
		// A missing Firebase app or messaging component counts as a failure and is broadcast as
		// one.
		if (firebaseApp == null) {
			setTokenSent(false);
			return;
		}

		FirebaseMessaging messaging = firebaseApp.get(FirebaseMessaging.class);
		if (messaging == null) {
			setTokenSent(false);
			return;
		}

		messaging.getToken().addOnCompleteListener(task -> {
			// The result arrives in this listener asynchronously. A failed task or an empty token
			// reports failure.
			if (!task.isSuccessful() || StringUtils.isNullOrEmpty(task.getResult())) {
				// the fetch failed or yielded no token
				setTokenSent(false);
				return;
			}

			String token = task.getResult();
			registerDevice(token);
		});
	}

	private void registerDevice(String token) {
		// The token stays stored even if the save later fails.
		AppPreferences.setPushToken(token);
		// The enabled state is captured before the save, so onSave knows whether push was off.
		final boolean pnEnabled = Device.isPnEnabled();
		DeviceRegistrar.saveDevice(pnEnabled, new DeviceRegistrar.SaveDeviceCallback() {
			@Override
			public void onFailSave() {
				// Both failure callbacks report failure in the same way.
				setTokenSent(false);
			}

			@Override
			public void OnServerError(ServerError serverError) {
				setTokenSent(false);
			}

			@Override
			public void onSave() {
				// After a successful save, push is marked enabled if it was off before.
				if (!pnEnabled) {
					Device.setPnEnabled(true);
				}
				setTokenSent(true);
			}
		});
	}
}
