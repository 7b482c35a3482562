/*
 * Shows and edits account settings for the logged-in patient: registered devices, push
 * notifications, passcode and biometric login, two-factor setup, contact preferences, location
 * sharing and a pre-login infection-control status token. A headless loading fragment fetches
 * devices, two-factor information and patient preferences, and each of its load callbacks calls
 * onDataLoaded. Once that fragment reports everything loaded, onDataLoaded swaps a fresh display
 * fragment into the devices frame. The display fragment's clicks come back here and launch other
 * activities for a result, call DeviceRegistrar, or change AppPreferences and then refresh both
 * fragments. Two atomic flags serialize device actions and push registration, and a local
 * broadcast receiver, live between onStart and onStop, finishes registrations and reloads after
 * contact-preference changes.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.fragments.LocationFragmentFactory;
import epic.mychart.android.library.location.fragments.LocationUpdateFragment;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ActionBarUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.LocationPreferences;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.SecureStorage;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity for viewing and editing the user's account settings.
 */
public class AccountSettingsActivity extends TitledMyChartActivity implements DevicesFragment.DevicesFragmentListener, DeviceDisplayFragment.DeviceDisplayListener {
    /**
     * Guards server-side device actions: remove device, remove all and the push toggle take it
     * with getAndSet(true), so a second tap while one is pending only shows an in-progress
     * message. Every completion or failure callback of those actions sets it back to false.
     */
    private final AtomicBoolean actionInProgress = new AtomicBoolean();
    /**
     * True while a push registration started by toggleDeviceRegistration waits for its result.
     * compareAndSet(true, false) in the receiver means only the first result broadcast for a
     * registration is acted on.
     */
    private final AtomicBoolean registrationInProgress = new AtomicBoolean();
    /**
     * Read from the launch intent on first creation only. When set, the first completed load opens
     * the passcode flow and clears the flag, so later reloads do not open it again.
     */
    private boolean passcodeImmediately;
    /**
     * Set when contact preferences open through a deep link, which returns no activity result.
     * onResume then reloads once and clears it.
     */
    private boolean refreshOnResume;
    /**
     * Local user index captured at setup; onDestroy switches the session back to it.
     */
    private int localUserIndex;
    /**
     * Username captured at setup. It is sent as the owner when adding a device or creating a
     * restricted token, and compared with the stored secondary-login and token usernames to detect
     * another user's login.
     */
    private String patientUsername;

    /**
     * Headless fragment, added without a container, that loads and owns the data; the getters
     * below delegate to it.
     */
    private DevicesFragment devicesFragment;
    /**
     * Visible fragment inside the devices frame; replaced by a new instance on each completed
     * load.
     */
    private DeviceDisplayFragment deviceDisplayFragment;
    private BroadcastReceiver contactPreferencesReceiver;
    /**
     * Exactly one of this and devicesFrame is visible at a time, switched by showLoading and
     * showDevicesFrame.
     */
    private View loadingContainer;
    private View devicesFrame;

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState);
        // Captured before anything else on this screen can switch the local user.
        localUserIndex = SessionStore.getLocalUserIndex();
        // Pushes the session's current patient into the component API before any fragment reads
        // the selected person.
        MyChartRefComponentAPI.setCurrentPatient(getApplicationContext(), SessionStore.getCurrentPatient());

        // Handles two kinds of local broadcast: a registration result that carries a boolean
        // extra, and a contact-preferences update. Both are checked on the same intent.
        contactPreferencesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A failed result while a registration is pending reports the failure, stops
                    // the device spinner, releases the action lock and rebuilds the display. A
                    // result that arrives when no registration is pending matches neither branch
                    // and changes nothing.
                    if (!intent.getBooleanExtra("WPRegistrationCompleteResult", false) &&
                            registrationInProgress.compareAndSet(true, false)) {
                        ActionBarUtil.showActionFailed(AccountSettingsActivity.this);
                        hideDeviceLoading();
                        actionInProgress.set(false);
                        onDataLoaded();
                    } else if (intent.getBooleanExtra("WPRegistrationCompleteResult", false) &&
                            registrationInProgress.compareAndSet(true, false)) {
                        // A registration that succeeded ends the device action as well.
                        actionInProgress.set(false);
                    }
                    // Checked separately from the registration result: a contact-preferences
                    // update shows the loading view and reloads every part from the server.
                    if (intent.getAction() != null) {
                        if (intent.getAction().equals("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated") &&
                                devicesFragment != null) {
                            showLoading();
                            devicesFragment.reload();
                        }
                    }
                }
            }
        };

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager still holds the headless fragment under its tag,
        // so it is reused with its loaded data instead of starting a new load.
        devicesFragment = (DevicesFragment) fm.findFragmentByTag(FragmentTags.LOADING_FRAGMENT);
        if (devicesFragment == null) {
            devicesFragment = DevicesFragment.newInstance();
        }

        deviceDisplayFragment = (DeviceDisplayFragment) fm.findFragmentByTag(FragmentTags.DISPLAY_FRAGMENT);
        // A display fragment left from an earlier instance is removed. onDataLoaded always creates
        // a fresh one from the loaded data.
        if (deviceDisplayFragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(deviceDisplayFragment);
            transaction.commit();
        }

        // Later compared with stored usernames, so it must be taken from the same session as
        // localUserIndex.
        patientUsername = SessionStore.getPatientUsername();
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) { /* nothing */ }

    @Override
    protected void restoreState(Bundle savedInstanceState) { }

    @Override
    protected boolean restoreRetainedState(Object mostRecentInstanceState) { return true; }

    @Override
    protected boolean needsRefresh() { return false; }

    @Override
    protected int getLayoutId() { return R.layout.wp_act_devices;}

    @Override
    protected void setupViews() {
        // Uses the feature type's display name as the screen title.
        this.setTitle(BaseFeatureType.ACCOUNT_SETTINGS.getName(this));
        View root = findViewById(R.id.wp_devices_root);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (root != null && theme != null) {
            // Applies the theme's branded background only when both the root view and a current
            // theme exist; otherwise the layout's own background stays.
            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        devicesFrame = findViewById(R.id.wp_devices_frame);
        loadingContainer = findViewById(R.id.Loading_Container);
        // The screen starts on the loading view and stays there until onDataLoaded shows the
        // devices frame.
        showLoading();
    }

    @Override
    protected void loadData() {
        // The loading fragment is added only once. Its callbacks call onDataLoaded when each part
        // finishes loading.
        if (devicesFragment != null && !devicesFragment.isAdded()) {
            // Adds the fragment without a container view, so it shows no UI of its own and only
            // loads data.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(devicesFragment, FragmentTags.LOADING_FRAGMENT);
            transaction.commit();
        }
    }

    @Override
    protected boolean isDataLoaded() {
        // Depends only on the loading fragment's own isLoaded, so the display appears only after
        // that fragment reports every part done.
        return devicesFragment != null && devicesFragment.isLoaded();
    }

    @Override
    protected boolean isDataDisplayed() {
        return deviceDisplayFragment != null && deviceDisplayFragment.isAdded();
    }

    @Override
    protected void onDataLoaded() {
        // Runs once for each part that finishes loading, and does nothing until isDataLoaded is
        // true. If devices arrive before preferences, for example, the first call is a no-op and
        // the last one builds the display.
        if (isDataLoaded()) {
            /* Change to device information fragment */
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            if (isDataDisplayed()) {
                // Removes the old display fragment in the same transaction that adds the new one,
                // so only one display fragment is ever attached under the tag.
                transaction.remove(deviceDisplayFragment);
            }

            showDevicesFrame();
            deviceDisplayFragment = DeviceDisplayFragment.newInstance();
            transaction.add(R.id.wp_devices_frame, deviceDisplayFragment, FragmentTags.DISPLAY_FRAGMENT);
            // Load callbacks can arrive after the activity's state was saved; allowing state loss
            // stops the commit from throwing, and the display is rebuilt on the next load anyway.
            transaction.commitAllowingStateLoss();
            // Runs after the display is queued, so the passcode flow opens on top of a loaded
            // screen, and only once per launch.
            if (passcodeImmediately) {
                passcodeImmediately = false;
                onPasscodeSettingClicked();
            }
        }
    }

    @Override
    public List<Device> getDevices() {
        // An empty list rather than null, so callers can iterate without checking.
        if (devicesFragment != null) {
            return devicesFragment.getDevices();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public IPEPerson getSelectedPerson() {
        // The selected person is found in two steps: the component API gives the person identifier
        // stored for the current user, then the user context's persons are scanned for a matching
        // identifier. It returns null when the API, the context, its user or its persons are
        // missing, or when nothing matches.
        IMyChartRefComponentAPI mychartRefAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

        if (mychartRefAPI == null) {
            return null;
        }

        UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        if (context != null && context.getUser() != null) {
            String patientFhirId = mychartRefAPI.getSelectedPersonIdentifier(context.getUser().getIdentifier());
            if (context.getPersons() != null) {
                for (IPEPerson person : context.getPersons()) {
                    if (person.getIdentifier().equals(patientFhirId)) {
                        return person;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation() {
        // Null until the loading fragment exists; callers such as the opt-in flow pass this
        // straight to the authentication API.
        if (devicesFragment != null) {
            return devicesFragment.getTwoFactorInformation();
        }

        return null;
    }

    @Override
    public Device getActiveDevice() {
        if (devicesFragment != null) {
            return devicesFragment.getActiveDevice();
        }

        return null;
    }

    @Override
    public GetPatientPreferencesResponse getPatientPreferences() {
        if (devicesFragment != null) {
            return devicesFragment.getPatientPreferences();
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh launch reads the extra. After recreation the field keeps its default of
        // false, so the passcode flow is not reopened.
        if (savedInstanceState == null) {
            passcodeImmediately = getIntent().getBooleanExtra(Extra.PASSCODE_IMMEDAITELY, false);
        }
    }

    @Override
    protected void onResume() {
        // The reload runs before super.onResume, so the loading view is already showing when the
        // screen becomes visible.
        if (refreshOnResume && devicesFragment != null) {
            showLoading();
            devicesFragment.reload();
            refreshOnResume = false;
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Restores the local user captured in setupActivity before the activity goes away.
        SessionStore.switchLocalUser(getApplicationContext(), localUserIndex);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before the RESULT_OK filter, so this result code is handled even though it is
        // not RESULT_OK.
        if (resultCode == 10001) {
            handleLoginChallenge();
        }

        // Every branch below needs RESULT_OK; cancelled or failed screens change nothing here.
        if (resultCode != Activity.RESULT_OK) { return; } //unsuccessful result

        // After notification preferences or two-factor opt-in, the verification flags are checked
        // in order: contact, then email, then mobile. The first one set opens its verification
        // screen instead of reloading. With no flag set, everything reloads from the server.
        if (requestCode == Request.NOTIFICATION_PREFERENCES || requestCode == Request.TWO_FACTOR_OPT_IN) {
            if (data != null && data.getBooleanExtra("launch_contact_verification", false)) {
                // The contact information needs to be verified
                PatientContext context = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(this, context));
            } else if (data != null && data.getBooleanExtra("launch_email_verification", false)) {
                // The email address needs to be verified
                PatientContext context = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(this, context));
            } else if (data != null && data.getBooleanExtra("launch_mobile_verification", false)) {
                // The mobile number needs to be verified
                PatientContext context = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(this, context));
            } else {

                // Reload the account settings from the server.
                if (devicesFragment != null) {
                    showLoading();
                    devicesFragment.reload();
                }
            }
        }

        // Coming back from the location screen with RESULT_OK turns sharing on in the display and
        // enables appointment location tracking.
        if (requestCode == Request.LOCATION_PREFERENCES) {
            if (deviceDisplayFragment != null) {
                deviceDisplayFragment.updateLocationSharing(true);
            }

            if (resultCode == Activity.RESULT_OK) {
                AppointmentLocationManager.setLocationTrackingEnabled(true);
            }
        }

        // Only a finished onboarding creates the token. The loading view stays up until the token
        // listener, or a missing authentication API, shows the frame again.
        if (requestCode == Request.COVID_ONBOARDING && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("ONBOARDING_ACTION_COMPLETE", false)) {
                showLoading();
                createCovidRestrictedToken();
            }
        }

        // NOTIFY_FRAGMENTS is 1, the same value as PASSCODE_SETTING_NEW, so a RESULT_OK from the
        // new-passcode screen started by launchPasscodeSetting takes this branch and refreshes
        // both fragments.
        if (requestCode == Request.NOTIFY_FRAGMENTS) {
            if(devicesFragment != null) {
                devicesFragment.refresh();
            }

            if(deviceDisplayFragment != null)
            {
                deviceDisplayFragment.refresh();
            }
        }

        // The remaining request codes carry a password, so they need a result intent.
        if (data == null) { return; }
        String password;
        password = data.getStringExtra(Extra.PASSWORD); // The response has the user's password
        // A missing password becomes an empty string. When verification is skipped,
        // startPasswordVerification passes an empty Intent, so these flows continue with "".
        password = StringUtils.isNullOrEmpty(password) ? "" : password;
        switch (requestCode) {
            // The password is used to register this device for biometric login.
            case Request.BIOMETRIC_LOGIN:
                registerDeviceWithPassword(password);
                return;
            // A verified password for a new passcode opens the passcode screen with request code
            // 1; PASSCODE_UPDATE below uses code 2.
            case Request.PASSCODE_NEW:
            {
                launchPasscodeSetting(password, Request.PASSCODE_SETTING_NEW);
                return;
            }
            case Request.PASSCODE_UPDATE:
            {
                launchPasscodeSetting(password, Request.PASSCODE_SETTING_UPDATE);
            }
        }
    }

    /**
     * Either path ends in onActivityResult with the same request code. When the registrar allows
     * skipping, the result is delivered at once with RESULT_OK and an empty intent. Otherwise the
     * password screen's result comes back through the normal activity-result path.
     */
    private void startPasswordVerification(int requestCode, String topLabelText) {
        if (DeviceRegistrar.canSkipPasswordVerification()) {
            onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        } else {
            startActivityForResult(VerifyPasswordActivity.createIntent(this, topLabelText), requestCode);
        }
    }

    /**
     * Called with actionInProgress already held. A stored device token and username for the local
     * device mean push is registered, so it is removed; otherwise a registration starts. Each path
     * releases the lock through a callback or directly.
     */
    private void toggleDeviceRegistration() {
        // The spinner is stopped first; the display is refreshed later, when the save or
        // registration finishes.
        hideDeviceLoading();
        String deviceToken = AppPreferences.getLocalDevice().getDeviceToken();
        String username = AppPreferences.getLocalDevice().getUsername();

        if (!StringUtils.isNullOrEmpty(deviceToken) && !StringUtils.isNullOrEmpty(username)) {
            // Clearing the flag before unregistering means a late broadcast from an earlier
            // registration fails compareAndSet and is ignored.
            registrationInProgress.set(false);
            // Its save callbacks release actionInProgress and refresh the fragments.
            removeDevicePnRegistration();
            // Reads the local device's push status right after starting the asynchronous save, not
            // after it finishes.
            if (AppPreferences.getLocalDevice().getPnStatus() == Device.PnStatus.ON) {
                PhonebookLoader.refresh();
            }
        } else {
            // getAndSet(true) starts at most one registration at a time. A toggle that finds one
            // already pending clears both flags and does not register again, so the next tap
            // starts fresh.
            if (!registrationInProgress.getAndSet(true)) {
                // registrationInProgress stays true until the receiver sees the result, until
                // Play Services is reported missing, or until the device is unregistered.
                DeviceRegistrar.registerDevice(this, true, new DeviceRegistrar.PlayServicesCallback() {
                    @Override
                    public void onPlayServicesNotFound() {
                        hideDeviceLoading();
                        registrationInProgress.set(false);
                        actionInProgress.set(false);
                    }
                });

                if (AppPreferences.getLocalDevice().getPnStatus() == Device.PnStatus.ON) {
                    PhonebookLoader.refresh();
                }
            } else {
                hideDeviceLoading();
                registrationInProgress.set(false);
                actionInProgress.set(false);
            }
        }
    }

    /**
     * Calls into the authentication api to create the restricted access token
     */
    private void createCovidRestrictedToken() {
        // Get the auth api
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        // With no authentication API, showing the frame ends the loading view that
        // onActivityResult started.
        if (auth == null) {
            // We have no auth, just return to devices
            showDevicesFrame();
            return;
        }

        // The callback
        IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener = new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
            @Override
            public void onTokenError(String errorMessage) {
                // Return to the device page and display an error toast
                showDevicesFrame();
                ToastUtil.makeText(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogincovid_toggle_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                // Return to devices, update the covid toggle status and refresh the fragments
                showDevicesFrame();
                ToastUtil.makeText(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogin_covid_enabled), Toast.LENGTH_SHORT).show();
                deviceDisplayFragment.setCovidStatusEnabled(true);
                devicesFragment.refresh();
                deviceDisplayFragment.refresh();
            }
        };

        // Call into the api to create the restricted access token
        UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        // The token is created for patientUsername in the current user context, which is what
        // onCovidStatusSettingClicked later compares against.
        auth.createRestrictedAccessToken(this, context, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, patientUsername, listener);
    }

    /**
     * Registers this device with the verified password. A successful response leads to a
     * secure-storage key, a stored secondary-login username and token, and biometric login turned
     * on. The loading view shown here is always replaced by the frame when a callback arrives.
     */
    private void registerDeviceWithPassword(String password) {
        showLoading();
        DeviceRegistrar.addDevice(patientUsername,
                password,
                AppPreferences.getLocalDevice(),
                new DeviceRegistrar.DeviceRegistrationCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (!StringUtils.isNullOrEmpty(response)) {
                            // Deserialize the response.
                            String responseName = "AddDeviceResponse";
                            // The XML response is parsed under the root name AddDeviceResponse.
                            AddDeviceResponse res = XmlParserUtil.parse(response, responseName, AddDeviceResponse.class);

                            // Handle the response.
                            if (res.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                                try {
                                    // The key work comes first: if deleting the old key or
                                    // creating the per-server key throws, the method alerts and
                                    // returns before any login preference is written, so no token
                                    // is stored without its key.
                                    SecureStorage.deleteKey("MyChart_TokenKey", false, AccountSettingsActivity.this);
                                    SecureStorage.createKey(SecureStorage.getKeyName(SessionStore.getServer().getIdentifier()), true);
                                } catch (Throwable e) {
                                    showAlert(R.string.wp_generic_badbiometricsecurityerror_report, R.string.wp_generic_badsecurityerrortitle, false);
                                    showDevicesFrame();
                                    return;
                                }

                                // The secondary login stores the username and the server's token;
                                // enabling biometric login then depends on both being saved.
                                AppPreferences.setSecondaryLoginUsername(patientUsername);
                                AppPreferences.setSecondaryLoginToken(res.getToken());
                                AppPreferences.enableBiometricLogin(AccountSettingsActivity.this);
                                devicesFragment.refresh();
                                deviceDisplayFragment.refresh();
                            } else {
                                // A parsed response whose status is not success gets an alert. An
                                // empty response skips parsing and alerts, and only returns to the
                                // frame.
                                showAlert(R.string.wp_add_biometric_failed);
                            }
                        }
                        showDevicesFrame();
                    }

                    @Override
                    public void onError(ServerError error) {
                        // The frame is shown before the error is handled, so any error UI appears
                        // over the devices screen rather than the loading view.
                        showDevicesFrame();
                        handleServerError(error, true);
                    }
                }
        );
    }

    /**
     * Finds the first device in the list that equals the stored local device and reports whether
     * its push status is ON. It returns false for an empty list or when no device matches.
     */
    public static boolean isDevicePnOn(List<Device> listDevices) {
        Device localDevice = AppPreferences.getLocalDevice();
        for(Device device : listDevices) {
            if(device.equals(localDevice)) {
                return device.getPnStatus() == Device.PnStatus.ON;
            }
        }

        return false;
    }

    /**
     * Stops the loading fragment's spinner for a device action; showLoading and showDevicesFrame,
     * by contrast, swap the whole screen.
     */
    private void hideDeviceLoading() {
        devicesFragment.hideLoading();
    }

    private void showDevicesFrame() {
        loadingContainer.setVisibility(View.GONE);
        devicesFrame.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        devicesFrame.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    // Callbacks from fragments
    @Override
    public void onTwoFactorInformationLoaded(IAuthenticationComponentAPI.ITwoFactorInformation keys) {
        // Each load callback ignores its payload and calls onDataLoaded, which checks the overall
        // loaded state itself.
        onDataLoaded();
    }

    @Override
    public void onDevicesLoaded(Device activeDevice, List<Device> listDevices) {
        onDataLoaded();
    }

    @Override
    public void onPatientPreferencesLoaded(GetPatientPreferencesResponse response) {
        onDataLoaded();
    }
    @Override
    public void onTwoFactorOnboardingClicked() {
        // Onboarding opens without a result, so returning from it does not reload this screen.
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI == null) {
            return;
        }

        UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        Fragment fragment = authAPI.getFragmentForTwoFactorOnboarding(context);

        startActivity(ComponentActivity.createIntent(this, fragment, true, false, false));
    }

    @Override
    public void onTwoFactorOptInClicked() {

        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI == null) {
            return;
        }
        UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        Fragment fragment = authAPI.getFragmentForTwoFactorOptIn(context, getTwoFactorInformation());

        // Opt-in is started for a result so onActivityResult can route to a verification screen or
        // reload.
        startActivityForResult(ComponentActivity.createIntent(this, fragment, true, false, false), Request.TWO_FACTOR_OPT_IN);

    }

    @Override
    public void onPersonSelected(String patientIdentifier) {
        // Stores the chosen identifier for the current user; getSelectedPerson reads it back the
        // same way. Nothing is stored when the API, context or user is missing.
        IMyChartRefComponentAPI mychartRefAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (mychartRefAPI == null) {
            return;
        }

        UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());

        if (context != null && context.getUser() != null) {
            mychartRefAPI.setSelectedPersonIdentifier(context.getUser().getIdentifier(), patientIdentifier);
        }
    }

    @Override
    public void onCovidStatusSettingClicked() {
        // Chooses among three paths. With no valid token and no other user's secondary login,
        // onboarding starts directly. With a valid token for this server and this patient, the
        // user is asked to turn it off. Otherwise the user is asked to replace the existing token
        // or login before onboarding.
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer server = SessionStore.getServer();
        if (auth == null || server == null) {
            // Return, we have no auth or no web server
            return;
        }
        String webServerId = server.getIdentifier();

        /* Check for user with existing restricted access token */
        IAuthenticationComponentAPI.IRestrictedAccessToken token = auth.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // A token that exists but is not valid counts as absent.
        boolean tokenExists = token != null && token.isValid();
        boolean hasOtherSecondaryLogin = isOtherSecondaryLoginInUse();

        if (!tokenExists && !hasOtherSecondaryLogin) {
            // Begin the covid onboarding flow
            startCovidOnboarding();

        } else {
            /* A token or another secondary login exists.
               Check whether the token belongs to the active user on this web server */
            boolean isOnDeviceForUser = tokenExists && StringUtils.areEqual(token.getServerIdentifier(), webServerId) &&
                    StringUtils.areEqual(token.getUsername(), SessionStore.getPatientUsername());

            String title;
            String body;
            String positive;
            String negative;
            DialogInterface.OnClickListener posClick;

            if (isOnDeviceForUser) {
                //The covid token is set for this user, toggle off option
                title = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
                body = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
                positive = getString(R.string.wp_generic_yes);
                negative = getString(R.string.wp_generic_no);
                // Turning off removes the token from the device and the server.
                posClick = (dialog, which) -> {
                    //Update token
                    updateCovidRestrictedToken(true);
                    deviceDisplayFragment.setCovidStatusEnabled(false);
                };

            } else {
                //The covid token is not set for this user/token
                title = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_title);
                // When another user's secondary login exists, the message names biometrics if they
                // are available and the passcode otherwise, along with the session's display name.
                if (hasOtherSecondaryLogin) {
                    body = BiometricUtils.isBiometricAvailable(this) ?
                        getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin,
                                    getString(R.string.wp_core_biometrics_label), SessionStore.getDisplayName()) :
                        getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, SessionStore.getDisplayName());
                } else {
                    body = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message);
                }
                positive = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
                negative = getString(R.string.wp_generic_button_title_cancel);
                // Replacing removes the token from the device only, clears the other user's
                // passcode and biometric login when present, and then starts onboarding.
                posClick = (dialog, which) -> {
                    updateCovidRestrictedToken(false);
                    if (hasOtherSecondaryLogin) {
                        clearSecondaryLogin();
                    }
                    startCovidOnboarding();
                };
            }

            // The alert is themed for the current server; the negative button only dismisses it.
            AlertUtil.AlertDialogFragment additionalTokenAlert = AlertUtil.makeAlert(this, server, title, body, true);
            additionalTokenAlert.setPositiveButton(positive, posClick);
            additionalTokenAlert.setNegativeButton(negative , null);
            additionalTokenAlert.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * True only when a token of this type exists for the current server and belongs to a different
     * user. A token owned by patientUsername returns false, so the patient's own token does not
     * block passcode or biometric setup.
     */
    private boolean isCovidTokenInUse() {
        // Get the auth
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer server = SessionStore.getServer();

        if (auth == null || server == null  || !auth.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, server.getIdentifier())) {
            // Return, we have no auth or no restricted access token
            return false;
        }

        // Check the token
        IAuthenticationComponentAPI.IRestrictedAccessToken token = auth.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // check if token is for this user or not.
        return !StringUtils.areEqual(patientUsername, token.getUsername());
    }

    private boolean isOtherSecondaryLoginInUse() {
        // True when a secondary-login username is stored and differs from this patient. For
        // example, stored "a" with patient "b" gives true; no stored username, or the same one,
        // gives false.
        return !StringUtils.isNullOrEmpty(AppPreferences.getSecondaryLoginUsername()) && !StringUtils.areEqual(patientUsername, AppPreferences.getSecondaryLoginUsername());
    }

    @Override
    public void onDeactivateAccountClicked() {
        // Account deactivation is opened as a deep link on the app's scheme; no result comes back.
        DeepLinkManager.executeDeepLinkUrl(this, DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION, null));
    }

    @Override
    public void onRemoveDeviceClicked(final Device device) {
        // The action lock is taken only when the user confirms, so choosing no leaves it
        // untouched.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_device_removetitle); // We are removing a single device.
        // The message is formatted with the device's name.
        builder.setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()));
        builder.setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!actionInProgress.getAndSet(true)) {
                    removeDevice(device);
                } else {
                    ActionBarUtil.showActionInProgress(AccountSettingsActivity.this);
                }
            }
        });

        builder.setNegativeButton(R.string.wp_generic_no, null);
        builder.create().show();
    }

    private void removeDevice(final Device device) {
        // Removal is by the device's id and its user id. On success both fragments drop the device
        // and the lock is released; when removal fails, an alert is shown and the lock is
        // released.
        DeviceRegistrar.removeDevice(device.getId(), device.getUserId(), new DeviceRegistrar.RemoveDeviceCallback() {
            @Override
            public void onServerError(ServerError error) {
                handleServerError(error, true);
            }

            @Override
            public void onRemoveFailed() {
                showAlert(R.string.wp_device_removedevicefailed);
                actionInProgress.set(false);
            }

            @Override
            public void onRemoved() {
                devicesFragment.onDeviceRemoved(device);
                deviceDisplayFragment.onDeviceRemoved(device.getId());
                actionInProgress.set(false);
            }
        });
    }

    private void removeAllDevices() {
        // Removal covers every device, including this one.
        DeviceRegistrar.removeAllDevices(new DeviceRegistrar.RemoveDeviceCallback() {

            @Override
            public void onServerError(ServerError error) {
                handleServerError(error, true);
            }

            @Override
            public void onRemoveFailed() {
                /* The user clicked "removeall" however none of the  devices were able to log out, thus
                   none of the devices were removed.
                 */
                showAlert(R.string.wp_device_allloginsfailedremoving);
                actionInProgress.set(false);
            }

            @Override
            public void onRemoved() {
                // Removing every device also removes this one, so the stored push status is set to
                // OFF before both fragments clear their lists.
                Device.storePnStatus(Device.PnStatus.OFF);
                devicesFragment.onAllDevicesRemoved();
                deviceDisplayFragment.onAllDevicesRemoved();
                actionInProgress.set(false);
            }
        });
    }

    @Override
    public void onRemoveAllDevicesClicked() {
        // As with a single removal, the lock is taken only on the positive click.
        AlertDialogHelper.showConfirmDialog(this,
                R.string.wp_device_removealltitle, R.string.wp_device_removeallbody,
                R.string.wp_device_removeallyes, R.string.wp_generic_goback,
                new AlertDialogHelper.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog,
                                  int id) {
                        if (!actionInProgress.getAndSet(true)) {
                            removeAllDevices();
                        } else {
                            ActionBarUtil.showActionInProgress(AccountSettingsActivity.this);
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog,
                                  int id) { /* No Action, Go Back */ }

                    @Override
                    public void onDismiss(DialogInterface dialog) { /* No Action, Go Back */ }
                });
    }

    @Override
    public void onContactPreferencesClicked() {

        // When the server supports the personal-information feature, contact preferences open
        // through a deep link and the screen reloads on return. Otherwise the native preferences
        // screen opens for a result with the loaded preferences and contacts. Nothing opens if
        // preferences have not loaded yet.
        if (SessionStore.getServer().isFeatureSupported(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            DeepLinkManager.executeDeepLinkUrl(this, DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.PERSONAL_INFORMATION, null));
            refreshOnResume = true; // Need to reload the fragment when we come back.
        } else {
            GetPatientPreferencesResponse response = getPatientPreferences();
            if (response != null) {
                Intent intent = NotificationPreferencesActivity.createIntent(this, response.getPreferences(), response.getContacts());
                startActivityForResult(intent, Request.NOTIFICATION_PREFERENCES);
            }
        }
    }

    @Override
    public void onLocationSharingClicked() {
        // Turning sharing off is done locally and right away: display, stored preference, arrival
        // monitoring, and a local broadcast so other listeners see the change.
        if(LocationPreferences.isLocationSharingEnabled(this)) {
            //We're turning location sharing off
            deviceDisplayFragment.updateLocationSharing(false);
            LocationPreferences.setLocationSharingEnabled(false);
            AppointmentArrivalMonitoringManager.stopMonitoring(this);

            Intent locationSharingStateChanged = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(locationSharingStateChanged);
        } else {

            // Turning it on goes through a screen for a result; which screen depends on the stored
            // preference, and onActivityResult enables tracking only on RESULT_OK.
            boolean fasterHasUpdateScreen = LocationPreferences.hasUpdateScreen();

            UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
            Fragment fragmentToLaunch;

            if(fasterHasUpdateScreen) {
                fragmentToLaunch = LocationUpdateFragment.newInstance(context);
            } else {
                fragmentToLaunch = LocationFragmentFactory.newInstance(context);
            }

            Intent launchIntent = ComponentActivity.createIntent(this, fragmentToLaunch, true, false, false);
            startActivityForResult(launchIntent, Request.LOCATION_PREFERENCES);

        }
    }

    @Override
    public void onChangePasswordClicked() {
        Intent intent = PasswordChangeActivity.createIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        startActivity(intent);
    }

    @Override
    public void onPushNotificationSettingClicked() {
        // The lock is taken first. When OS notifications are off for the app, it is released
        // before the settings dialog opens, since the dialog starts no server action.
        if (!actionInProgress.getAndSet(true)) {
            boolean enabled = androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled();
            if(enabled) {
                toggleDeviceRegistration();
            } else {
                // pn is disabled, show a dialog with option to show settings screen to re-enable
                actionInProgress.set(false);
                showNotificationSettingsDialog(this);
            }
        } else {
            ActionBarUtil.showActionInProgress(this);
        }
    }

    private void removeDevicePnRegistration() {
        // Saves the device with push turned off. Each of the three callbacks releases the action
        // lock; only success marks the status changed and refreshes both fragments.
        DeviceRegistrar.saveDevice(
                false,
                new DeviceRegistrar.SaveDeviceCallback() {
                    @Override
                    public void onSave() {
                        Device.setPnStatusChanged(true);
                        devicesFragment.refresh();
                        deviceDisplayFragment.refresh();
                        actionInProgress.set(false);

                    }

                    @Override
                    public void onFailSave() {
                        ActionBarUtil.showActionFailed(AccountSettingsActivity.this);
                        hideDeviceLoading();
                        actionInProgress.set(false);
                    }

                    @Override
                    public void OnServerError(ServerError error) {
                        ActionBarUtil.showActionFailed(AccountSettingsActivity.this);
                        hideDeviceLoading();
                        actionInProgress.set(false);
                    }
                });
    }

    @Override
    public void onPasscodeSettingClicked() {
        // Setup runs as follows: password verification with PASSCODE_NEW, then onActivityResult,
        // then launchPasscodeSetting, then the passcode screen. An existing passcode for this
        // server is offered for removal instead. Another user's secondary login or token blocks
        // both and shows the in-use dialog.
        boolean covidTokenExists = isCovidTokenInUse();

        if (!isOtherSecondaryLoginInUse() && !covidTokenExists) {
            if (AppPreferences.isPasscodeLoginEnabled(SessionStore.getServer().getIdentifier())) {
                String title = getString(R.string.wp_passcode_remove_title);
                String body = getString(R.string.wp_passcode_remove_message);
                AlertUtil.AlertDialogFragment removePasscodeAlert = AlertUtil.makeAlert(this, ContextProvider.getCurrentTheme(), title, body, true);
                removePasscodeAlert.setPositiveButton(getString(R.string.wp_passcode_remove_messageposbutton), (dialog, which) -> {
                    // Removal clears only the passcode for the current server and then refreshes
                    // both fragments.
                    AppPreferences.clearPasscode(this, SessionStore.getServer().getIdentifier());
                    devicesFragment.refresh();
                    deviceDisplayFragment.refresh();
                });
                removePasscodeAlert.setNegativeButton(getString(R.string.wp_passcode_remove_messagenegbutton), null);
                removePasscodeAlert.show(getSupportFragmentManager(), null);
            } else {
                startPasswordVerification(Request.PASSCODE_NEW, getString(R.string.wp_passcode_new_title));
            }
        } else {
            showSecondaryLoginInUseDialog(true, covidTokenExists);
        }
    }

    @Override
    public void onUpdatePasscodeClicked() {
        // Updating only applies when passcode login is already on for this server.
        if (!AppPreferences.isPasscodeLoginEnabled(SessionStore.getServer().getIdentifier())) {
            return;
        }

        boolean covidTokenExists = isCovidTokenInUse();
        if (!isOtherSecondaryLoginInUse() && !covidTokenExists) {
            startPasswordVerification(Request.PASSCODE_UPDATE, getString(R.string.wp_passcode_update_title));

        } else {
            showSecondaryLoginInUseDialog(true, covidTokenExists);
        }
    }

    @Override
    public void onManageLinkedAccountsClicked() {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(AccountSettingsActivity.this);
        this.startActivity(intent);
    }

    @Override
    public void onFamilyAccessClicked() {
        Intent intent = null;
        // The intent is created only when the family access feature is enabled; otherwise the
        // click does nothing.
        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled()) {
            intent = WebFamilyAccessActivity.createIntent(AccountSettingsActivity.this);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onPersonalizeClicked() {
        DeepLinkManager.executeDeepLinkUrl(
                this,
                DeepLinkManager.buildDeepLinkUrl(
                        "epichttp://", DeepLinkFeatureIdentifier.PERSONALIZE, null
                )
        );
    }

    /**
     * The onboarding fragment opens for a result under COVID_ONBOARDING. Nothing opens when the
     * infection-control API or its fragment is missing.
     */
    private void startCovidOnboarding() {
        // Get the api
        IInfectionControlComponentAPI infectionControlAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);

        if (infectionControlAPI != null) {
            // Get the fragment
            Fragment fragment = infectionControlAPI.getOnboardingFragment(SessionStore.getPatientContext());
            if (fragment != null) {
                // Open the fragment in a new component activity
                startActivityForResult(ComponentActivity.createIntent(this, fragment, true, false, false), Request.COVID_ONBOARDING);
            }
        }
    }

    /**
     * true removes the token from the device and the server, as when this patient turns the status
     * off. false removes it from the device only, as when another user's token is replaced. In
     * both cases the display shows the status off, unless the authentication API is missing.
     */
    private void updateCovidRestrictedToken(boolean shouldRemoveFromEcz) {
        // Get the auth
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        if (auth == null) {
            // Just return, we have no auth
            return;
        }

        if (shouldRemoveFromEcz) {
            // Call the api to delete the token from the device and server
            UserContext context = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
            auth.removeRestrictedAccessTokenFromDeviceAndServer(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, context);
        } else {
            // Call the api to delete the token from the device
            auth.removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        }

        deviceDisplayFragment.setCovidStatusEnabled(false);
    }

    /**
     * Clears both passcode and biometric login for the current server, whichever was set, and
     * refreshes both fragments.
     */
    private void clearSecondaryLogin() {
        // reset the secondary login
        AppPreferences.clearPasscode(AccountSettingsActivity.this, SessionStore.getServer().getIdentifier());
        AppPreferences.clearBiometric(AccountSettingsActivity.this, SessionStore.getServer().getIdentifier());
        devicesFragment.refresh();
        deviceDisplayFragment.refresh();
    }

    @Override
    protected void onStart() {
        // The contact-preferences action is always registered. The registration-complete action is
        // added only when the registrar reports results by broadcast; otherwise the receiver sees
        // only preference updates.
        IntentFilter contactPreferenceUpdatedIntentFilter = new IntentFilter();
        contactPreferenceUpdatedIntentFilter.addAction("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated");
        if (DeviceRegistrar.usesRegistrationBroadcast()) {
            contactPreferenceUpdatedIntentFilter.addAction("WPRegistrationComplete");
        }
        // Registered before super.onStart and removed in onStop, so broadcasts sent while the
        // screen is stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(contactPreferencesReceiver, contactPreferenceUpdatedIntentFilter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactPreferencesReceiver);
        super.onStop();
    }

    /**
     * Request code 2 (PASSCODE_SETTING_UPDATE) opens the update mode, and any other code opens new
     * mode. The same code is used for the result, so a new-passcode result returns as 1.
     */
    public void launchPasscodeSetting(String password, int requestCode) {
        PasscodeSettingActivity.PasscodeSettingType passcodeSettingType = requestCode == Request.PASSCODE_SETTING_UPDATE
                ? PasscodeSettingActivity.PasscodeSettingType.UPDATE
                : PasscodeSettingActivity.PasscodeSettingType.NEW;
        Intent passcodeIntent = PasscodeSettingActivity.createIntent(this, passcodeSettingType, password);
        startActivityForResult(passcodeIntent, requestCode);
    }

    /**
     * Shown when another user's secondary login or token is in use. The message depends on whether
     * biometrics are available and on whether a token exists. The positive button clears the
     * existing login, removes the token from the device only, and restarts password verification
     * for a passcode or biometric login.
     */
    private void showSecondaryLoginInUseDialog(boolean isPasscodeRequest, boolean hasCovidToken) {
        // adjust the content based on the request and whether or not there is a covid attestation token
        String title = getString(R.string.wp_secondarylogin_inuse_title);

        String message;
        String posBtn;
        DialogInterface.OnClickListener posClick;

        if (BiometricUtils.isBiometricAvailable(this)) {
            message = hasCovidToken ? getString(R.string.wp_secondarylogin_inuse_message_and_covid_rat, getString(R.string.wp_core_biometrics_label), SessionStore.getDisplayName()) :
                getString(R.string.wp_secondarylogin_inuse_message, SessionStore.getDisplayName());
        } else {
            message = hasCovidToken ? getString(R.string.wp_passcode_login_inuse_message_and_covid_rat, SessionStore.getDisplayName()) :
                getString(R.string.wp_passcode_login_inuse_message, SessionStore.getDisplayName());
        }

        if (isPasscodeRequest) {
            posBtn = getString(R.string.wp_secondarylogin_inuse_setnew_passcode);

            // The other user's login is cleared before verification starts, so the new setup does
            // not hit the in-use check again.
            posClick = (dialogInterface, i) -> {
                // remove the secondary login info and covid token, and start passcode verification
                clearSecondaryLogin();
                if (hasCovidToken) {
                    updateCovidRestrictedToken(false);
                }
                startPasswordVerification(Request.PASSCODE_NEW, getString(R.string.wp_passcode_new_title));
            };

        } else {
            // is biometric request
            posBtn = getString(R.string.wp_secondarylogin_inuse_setnew_biometric);
            // The same clearing happens for biometrics, followed by verification under
            // BIOMETRIC_LOGIN, which leads to registerDeviceWithPassword.
            posClick = (dialogInterface, i) -> {

                // remove the secondary login and covid token.
                clearSecondaryLogin();
                if (hasCovidToken) {
                    updateCovidRestrictedToken(false);
                }
                startPasswordVerification(Request.BIOMETRIC_LOGIN, getString(R.string.wp_biometric_new_title));
            };
        }


        AlertUtil.AlertDialogFragment secondaryLoginInUse = AlertUtil.makeAlert(this, ContextProvider.getCurrentTheme(), title, message, true);
        secondaryLoginInUse.setPositiveButton(posBtn, posClick);
        secondaryLoginInUse.setNegativeButton(getString(R.string.wp_secondarylogin_inuse_cancel), null);
        secondaryLoginInUse.show(getSupportFragmentManager(), null);
    }

    /**
     * Adds or removes biometric login, prompting the user for a password when adding it
     */
    @Override
    public void onBiometricSettingClicked() {
        // This uses the same in-use check as the passcode flow. An existing biometric login is
        // offered for removal; a new one is confirmed first and then goes through password
        // verification and device registration.
        boolean covidTokenExists = isCovidTokenInUse();
        if (!isOtherSecondaryLoginInUse() && !covidTokenExists) {
            if (AppPreferences.isBiometricLoginEnabled(SessionStore.getServer().getIdentifier())) {
                String title = getString(R.string.wp_biometric_remove_title);
                String body = getString(R.string.wp_biometric_remove_message);
                AlertUtil.AlertDialogFragment removeBiometricsAlert = AlertUtil.makeAlert(this, ContextProvider.getCurrentTheme(), title, body, true);
                removeBiometricsAlert.setPositiveButton(getString(R.string.wp_biometric_remove_messageposbutton), (dialog, which) -> {
                    // Removal clears only the biometric login for the current server.
                    AppPreferences.clearBiometric(AccountSettingsActivity.this, SessionStore.getServer().getIdentifier());
                    devicesFragment.refresh();
                    deviceDisplayFragment.refresh();
                });
                removeBiometricsAlert.setNegativeButton(getString(R.string.wp_biometric_remove_messagenegbutton), null);
                removeBiometricsAlert.show(getSupportFragmentManager(), null);
            } else{
                String title = getString(R.string.wp_biometric_add_title);
                String body = getString(R.string.wp_biometric_add_message);
                AlertUtil.AlertDialogFragment addBiometricsAlert = AlertUtil.makeAlert(this, ContextProvider.getCurrentTheme(), title, body, true);
                addBiometricsAlert.setPositiveButton(getString(R.string.wp_biometric_new_title), (dialog, which) -> {
                    startPasswordVerification(Request.BIOMETRIC_LOGIN, getString(R.string.wp_biometric_new_title));
                });
                addBiometricsAlert.setNegativeButton(getString(R.string.wp_biometric_add_messagenegbutton), null);
                addBiometricsAlert.show(getSupportFragmentManager(), null);
            }

        } else {
            showSecondaryLoginInUseDialog(false, covidTokenExists);
        }
    }

    /**
     * Prompts the user with an explanation about notification permission, and directs them to the settings screen for the app.
     *
     * @param context The context the dialog is shown in.
     */
    public void showNotificationSettingsDialog(Context context) {
        String title = "";
        // The message is formatted with the app's name.
        String message = getString(R.string.wp_pn_not_allowed_message, getString(R.string.app_name));
        String positiveButtonText = getString(R.string.wp_pn_go_to_settings_button);
        String negativeButtonText = getString(R.string.wp_pn_nevermind_button);

        AlertDialogHelper.ConfirmDialogListener listener = new AlertDialogHelper.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int id) {
                // Opens the system app-details settings page for this package in a new task, where
                // the user can re-enable notifications.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int id) {

            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        };

        AlertDialogHelper.showConfirmDialog(context, title, message, positiveButtonText, negativeButtonText, listener);
    }

    /**
     * Tags used to find the loading and display fragments again after the activity is recreated.
     */
    private static class FragmentTags {
        static final String LOADING_FRAGMENT = ".device.AccountSettingsActivity#_loadingFragment";
        static final String DISPLAY_FRAGMENT = ".device.AccountSettingsActivity#_displayFragment";
    }

    /**
     * Intent extra keys: one for the passcode-on-launch flag, one for the password returned by
     * verification screens.
     */
    private static class Extra {
        static final String PASSCODE_IMMEDAITELY = ".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY";
        static final String PASSWORD = ".device.AccountSettingsActivity#PASSWORD";
    }

    /**
     * Codes 1 to 5 belong to the password and passcode flows and codes 100 to 103 to the other
     * screens. NOTIFY_FRAGMENTS shares the value 1 with PASSCODE_SETTING_NEW.
     */
    private static class Request {
        static final int BIOMETRIC_LOGIN =  3;
        static final int PASSCODE_NEW = 4;
        static final int PASSCODE_UPDATE = 5;
        static final int PASSCODE_SETTING_NEW = 1;
        static final int PASSCODE_SETTING_UPDATE = 2;
        static final int NOTIFICATION_PREFERENCES = 100;
        static final int TWO_FACTOR_OPT_IN = 101;
        static final int LOCATION_PREFERENCES = 102;
        static final int COVID_ONBOARDING = 103;
        static final int NOTIFY_FRAGMENTS = 1;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, AccountSettingsActivity.class);
    }

    /**
     * Launching with this intent opens the passcode flow as soon as the first load completes.
     */
    public static Intent createIntentPasscodeImmediately(Context context) {
        Intent intent = new Intent(context, AccountSettingsActivity.class);
        intent.putExtra(Extra.PASSCODE_IMMEDAITELY, true);
        return intent;
    }

    /**
     * Builds a result that carries the password under the key onActivityResult reads before
     * choosing the next step.
     */
    public static Intent createResultIntent(String password) {
        Intent intent = new Intent();
        intent.putExtra(Extra.PASSWORD, password);
        return intent;
    }
}
