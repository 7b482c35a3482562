/*
 * Builds headers, switches and links into one LinearLayout and rebuilds the whole list whenever
 * something changes. Most of what it shows comes from the host activity through
 * DeviceDisplayListener at each refresh. The location sharing and pre-login COVID-19 status flags
 * are read once in onCreateView and after that change only through their setters. No switch
 * changes by itself: each tap calls the listener, and the new state appears only when the activity
 * calls a setter or refresh.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.LocationPreferences;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the account settings from what its activity has loaded: this device's settings (push
 * notifications, passcode, biometric login, COVID-19 status before login, location sharing), the
 * account's links, and the user's devices, each of which can be removed. Taps go to the activity.
 */
public class DeviceDisplayFragment extends Fragment {
    /**
     * Null until onCreateView runs, and refresh does nothing while it is.
     */
    private LinearLayout list;
    private boolean locationSharing;
    private boolean covidStatusEnabled;

    /**
     * What the screen shows and where its taps go.
     */
    public interface DeviceDisplayListener {
        List<Device> getDevices();

        IPEPerson getSelectedPerson();

        IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation();

        Device getActiveDevice();

        GetPatientPreferencesResponse getPatientPreferences();

        void onTwoFactorOnboardingClicked();

        void onTwoFactorOptInClicked();

        void onPersonSelected(String patientIdentifier);

        void onCovidStatusSettingClicked();

        void onDeactivateAccountClicked();

        void onRemoveDeviceClicked(Device device);

        void onRemoveAllDevicesClicked();

        void onContactPreferencesClicked();

        void onLocationSharingClicked();

        void onChangePasswordClicked();

        void onPushNotificationSettingClicked();

        void onPasscodeSettingClicked();

        void onUpdatePasscodeClicked();

        void onManageLinkedAccountsClicked();

        void onFamilyAccessClicked();

        void onPersonalizeClicked();

        void onBiometricSettingClicked();
    }

    public static DeviceDisplayFragment newInstance() {
        return new DeviceDisplayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_device_display, container, false);
        list = view.findViewById(R.id.wp_device_display_list);
        locationSharing = LocationPreferences.isLocationSharingEnabled(requireContext());
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // Starts on only when the authentication component is registered, a server is in session,
        // and a pre-login COVID-19 status token is held for that server's identifier.
        covidStatusEnabled = auth != null && SessionStore.getServer() != null && auth.hasRestrictedAccessToken(
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, SessionStore.getServer().getIdentifier());
        refresh();
        return view;
    }

    public void updateLocationSharing(boolean enabled) {
        locationSharing = enabled;
        refresh();
    }

    public void setCovidStatusEnabled(boolean enabled) {
        covidStatusEnabled = enabled;
        refresh();
    }

    /**
     * The rows are rebuilt from the listener's devices, so the listener must already have dropped
     * the removed device for its row to go.
     */
    public void onDeviceRemoved(String deviceId) {
        refresh();
    }

    public void onAllDevicesRemoved() {
        refresh();
    }

    /**
     * Shows the settings again as they now are.
     */
    public void refresh() {
        // Nothing is drawn before the view exists, or when the host activity does not implement
        // DeviceDisplayListener.
        if (list == null || !(getActivity() instanceof DeviceDisplayListener)) {
            return;
        }
        final DeviceDisplayListener listener = (DeviceDisplayListener) getActivity();
        // The server's identifier keys the passcode and biometric login preferences read below.
        String orgId = SessionStore.getServer().getIdentifier();
        // Every row is rebuilt, so the earlier rows and their listeners are removed first.
        list.removeAllViews();

        addHeader(R.string.wp_device_this_device);
        Device active = listener.getActiveDevice();
        // With no active device, the push notification switch shows off.
        addSwitch(R.string.wp_device_push_notifications, active != null && active.getPnStatus() == Device.PnStatus.ON,
                v -> listener.onPushNotificationSettingClicked());
        boolean passcode = AppPreferences.isPasscodeLoginEnabled(orgId);
        addSwitch(R.string.wp_device_passcode, passcode, v -> listener.onPasscodeSettingClicked());
        if (passcode) {
            addLink(R.string.wp_passcode_update_title, v -> listener.onUpdatePasscodeClicked());
        }
        // The biometric switch is shown only when the device supports biometric login.
        if (BiometricUtils.isBiometricAvailable(requireContext())) {
            addSwitch(R.string.wp_device_biometric, AppPreferences.isBiometricLoginEnabled(orgId), v -> listener.onBiometricSettingClicked());
        }
        // The COVID-19 status switch is shown only when an infection control component is
        // registered.
        if (ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class) != null) {
            addSwitch(R.string.wp_device_covid_status, covidStatusEnabled, v -> listener.onCovidStatusSettingClicked());
        }
        addSwitch(R.string.wp_device_location_sharing, locationSharing, v -> listener.onLocationSharingClicked());

        addHeader(R.string.wp_device_account);
        // Contact preferences are offered only once patient preferences have been loaded.
        if (listener.getPatientPreferences() != null) {
            addLink(R.string.wp_device_contact_preferences, v -> listener.onContactPreferencesClicked());
        }
        addLink(R.string.wp_password_change_title, v -> listener.onChangePasswordClicked());
        IAuthenticationComponentAPI.ITwoFactorInformation twoFactor = listener.getTwoFactorInformation();
        if (twoFactor != null) {
            // A required two-factor setup opens onboarding; an optional one opens the opt-in.
            addLink(R.string.wp_device_two_factor, twoFactor.isRequired() ? v -> listener.onTwoFactorOnboardingClicked() : v -> listener.onTwoFactorOptInClicked());
        }
        addPersonLink(listener);
        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled()) {
            addLink(R.string.wp_device_family_access, v -> listener.onFamilyAccessClicked());
        }
        addLink(R.string.wp_device_linked_accounts, v -> listener.onManageLinkedAccountsClicked());
        addLink(R.string.wp_device_personalize, v -> listener.onPersonalizeClicked());
        addLink(R.string.wp_device_deactivate, v -> listener.onDeactivateAccountClicked());

        addHeader(R.string.wp_device_devices);
        for (final Device device : listener.getDevices()) {
            // A title of 0 leaves the text to the setText call, which puts the device's name into
            // the removal row.
            addLink(0, v -> listener.onRemoveDeviceClicked(device)).setText(getString(R.string.wp_device_remove_row, device.getName()));
        }
        // Remove all is offered only when there is at least one device.
        if (!listener.getDevices().isEmpty()) {
            addLink(R.string.wp_device_removealltitle, v -> listener.onRemoveAllDevicesClicked());
        }
    }

    /**
     * The person whose record opens first, chosen from the user's persons.
     */
    private void addPersonLink(final DeviceDisplayListener listener) {
        UserContext context = SessionStore.getUserContext();
        // The persons are copied so the dialog indexes the same list it was built from. A missing
        // user context or missing persons gives an empty list.
        final List<IPEPerson> persons = context == null || context.getPersons() == null ? new ArrayList<>() : new ArrayList<>(context.getPersons());
        // With fewer than two persons, the link is left out.
        if (persons.size() < 2) {
            return;
        }
        IPEPerson selected = listener.getSelectedPerson();
        TextView link = addLink(0, v -> {
            String[] names = new String[persons.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = persons.get(i).getName();
            }
            new AlertDialog.Builder(requireContext()).setTitle(R.string.wp_device_default_person)
                    .setItems(names, (dialog, which) -> {
                        // which is the index of the tapped name, and the names were built in the
                        // order of persons, so it picks the matching person.
                        listener.onPersonSelected(persons.get(which).getIdentifier());
                        // Rebuilt so that the link shows whichever person the listener now returns
                        // as selected.
                        refresh();
                    }).show();
        });
        // With no selected person the link shows the plain prompt; otherwise it shows the prompt
        // with the chosen person's name.
        link.setText(selected == null ? getString(R.string.wp_device_default_person)
                : getString(R.string.wp_device_default_person_chosen, selected.getName()));
    }

    private void addHeader(int titleRes) {
        // Inflated against the list for its layout parameters but not attached, then added
        // explicitly.
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.wp_device_header, list, false);
        header.setText(titleRes);
        list.addView(header);
    }

    private TextView addLink(int titleRes, View.OnClickListener onClick) {
        TextView link = (TextView) getLayoutInflater().inflate(R.layout.wp_device_link, list, false);
        // A title of 0 leaves the text to the caller, which sets it on the returned view.
        if (titleRes != 0) {
            link.setText(titleRes);
        }
        link.setOnClickListener(onClick);
        list.addView(link);
        return link;
    }

    private void addSwitch(int titleRes, boolean checked, View.OnClickListener onClick) {
        Switch row = (Switch) getLayoutInflater().inflate(R.layout.wp_device_switch, list, false);
        row.setText(titleRes);
        row.setChecked(checked);
        // A Switch toggles its checked state before its click listener runs, so the listener first
        // puts back the state the row was built with and only then tells the activity.
        row.setOnClickListener(v -> {
            // The activity decides; the switch shows the setting once it has changed.
            row.setChecked(checked);
            onClick.onClick(v);
        });
        list.addView(row);
    }
}
