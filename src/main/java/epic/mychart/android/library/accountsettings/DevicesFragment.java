/*
 * Starts three independent loads and keeps what each one returns: the device list comes from the
 * getDevices service through DeviceRegistrar.post, the two-factor information from the
 * authentication component, and the patient preferences from a CustomAsyncTask. Each callback
 * stores its part, also on failure, and then tells the host activity if it implements
 * DevicesFragmentListener. The parts can arrive in any order, and isLoaded becomes true only after
 * all three callbacks have run. Whenever the device list changes, refresh picks activeDevice again
 * by matching this device against the list.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, without a view of its own, what the account settings show: the user's devices (this one
 * among them), the two-factor information, and the patient's contact preferences. Its activity is
 * told as each part arrives.
 */
public class DevicesFragment extends Fragment {
    /**
     * Null means the list has not arrived yet; a failed load stores an empty list, so null tells a
     * pending load apart from an empty result.
     */
    private List<Device> devices;
    private Device activeDevice;
    private IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation;
    /**
     * This flag is needed because twoFactorInformation can stay null after a finished load, when
     * there is no authentication component or the load failed.
     */
    private boolean twoFactorLoaded;
    /**
     * Stays null only while loading; both success and failure store a non-null response.
     */
    private GetPatientPreferencesResponse patientPreferences;

    /**
     * Told by the fragment as each part is loaded.
     */
    public interface DevicesFragmentListener {
        void onTwoFactorInformationLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation);

        void onDevicesLoaded(Device activeDevice, List<Device> devices);

        void onPatientPreferencesLoaded(GetPatientPreferencesResponse response);
    }

    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment attached again after all three parts arrived keeps its data; otherwise every
        // part is requested again, even ones that already came.
        if (!isLoaded()) {
            reload();
        }
    }

    /**
     * Loads each part from the server again.
     */
    public void reload() {
        // Clearing these first keeps isLoaded false until each new callback runs; activeDevice and
        // twoFactorInformation keep their old values until then.
        devices = null;
        twoFactorLoaded = false;
        patientPreferences = null;
        loadDevices();
        loadTwoFactorInformation();
        loadPatientPreferences();
    }

    public boolean isLoaded() {
        return devices != null && twoFactorLoaded && patientPreferences != null;
    }

    public List<Device> getDevices() {
        // Before the list arrives this returns a new empty list, so remove or clear on it changes
        // nothing stored.
        return devices == null ? new ArrayList<>() : devices;
    }

    /**
     * This device: its entry in the list, or as this device knows itself when the server has none.
     */
    public Device getActiveDevice() {
        return activeDevice;
    }

    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation() {
        return twoFactorInformation;
    }

    public GetPatientPreferencesResponse getPatientPreferences() {
        return patientPreferences;
    }

    /**
     * Takes in what changed on this device (its push notification, passcode or biometric
     * setting) without asking the server.
     */
    public void refresh() {
        Device local = AppPreferences.getLocalDevice();
        activeDevice = local;
        // activeDevice starts as the local device and is replaced by a list entry that
        // Device.equals matches; if several match, the last one wins.
        for (Device device : getDevices()) {
            if (device.equals(local)) {
                activeDevice = device;
            }
        }
    }

    /**
     * Hides the loading view of the activity once a device action has ended.
     */
    public void hideLoading() {
        // A detached fragment has no activity, so nothing is hidden.
        if (getActivity() != null) {
            getActivity().findViewById(R.id.Loading_Container).setVisibility(View.GONE);
            getActivity().findViewById(R.id.wp_devices_frame).setVisibility(View.VISIBLE);
        }
    }

    public void onDeviceRemoved(Device device) {
        // After the entry is removed, refresh finds no match for a removed local device, so
        // activeDevice falls back to AppPreferences' copy.
        getDevices().remove(device);
        refresh();
    }

    public void onAllDevicesRemoved() {
        getDevices().clear();
        refresh();
    }

    private DevicesFragmentListener listener() {
        // Null when the fragment is detached or the activity does not implement the listener, so
        // callers check it before each call.
        return getActivity() instanceof DevicesFragmentListener ? (DevicesFragmentListener) getActivity() : null;
    }

    private void loadDevices() {
        DeviceRegistrar.post("getDevices", DeviceRegistrar.request("GetDevicesRequest"), new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    XmlPullParser parser = XmlParserUtil.createParser(response);
                    List<Device> found = new ArrayList<>();
                    // Every Devices element anywhere in the answer adds its Device children; an
                    // answer with none gives an empty list.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && "Devices".equalsIgnoreCase(XmlParserUtil.getTagName(parser))) {
                            ResultWrapper<Device> list = XmlParserUtil.parseList(parser, "Device", "Devices", Device.class);
                            found.addAll(list.getItems());
                        }
                    }
                    devices = found;
                } catch (XmlPullParserException | IOException e) {
                    // A parse error is handled like a server failure, and the return keeps the
                    // listener from being told twice.
                    onFailure(new ServerError(e));
                    return;
                }
                refresh();
                if (listener() != null) {
                    listener().onDevicesLoaded(activeDevice, devices);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                // Storing an empty list instead of null lets isLoaded become true, and refresh
                // then makes activeDevice the local device.
                devices = new ArrayList<>();
                refresh();
                if (listener() != null) {
                    listener().onDevicesLoaded(activeDevice, devices);
                }
            }
        });
    }

    private void loadTwoFactorInformation() {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // With no authentication component registered, the part counts as loaded with null
        // information, so isLoaded does not wait for it forever.
        if (api == null) {
            onTwoFactorInformation(null);
            return;
        }
        // Success and error both end in onTwoFactorInformation; the error path passes null.
        api.loadTwoFactorInformation(SessionStore.getUserContext(), this::onTwoFactorInformation, exception -> onTwoFactorInformation(null));
    }

    private void onTwoFactorInformation(IAuthenticationComponentAPI.ITwoFactorInformation information) {
        twoFactorInformation = information;
        twoFactorLoaded = true;
        if (listener() != null) {
            listener().onTwoFactorInformationLoaded(information);
        }
    }

    private void loadPatientPreferences() {
        CustomAsyncTask<GetPatientPreferencesResponse> task = new CustomAsyncTask<>(new ResultCallback<GetPatientPreferencesResponse>() {
            @Override
            public void onSuccess(GetPatientPreferencesResponse result) {
                // A null result, which a failure also passes through onFailure, becomes an empty
                // response, so both of its maps are empty rather than missing.
                patientPreferences = result == null ? new GetPatientPreferencesResponse() : result;
                if (listener() != null) {
                    listener().onPatientPreferencesLoaded(patientPreferences);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                onSuccess(null);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        // Makes the task hand onSuccess a GetPatientPreferencesResponse instead of the raw answer
        // string.
        task.setResultClass(GetPatientPreferencesResponse.class);
        task.executeRequest("getPatientPreferences", DeviceRegistrar.request("GetPatientPreferencesRequest"), SessionStore.getLocalUserIndex());
    }
}
