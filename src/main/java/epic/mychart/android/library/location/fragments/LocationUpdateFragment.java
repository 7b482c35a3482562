/*
 * Shows a screen that asks the user to share their location, with text that either explains
 * sharing or briefly asks to update it. Tapping the button enables sharing at once if fine
 * location permission is held; otherwise it asks for the permission and enables sharing only when
 * it is granted. Enabling sharing saves the preference, sets RESULT_OK on the host activity and
 * finishes it.
 */
package epic.mychart.android.library.location.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocationPreferences;

/**
 * Asks the user to share their location for appointment arrival; once the app may read it, sharing
 * is on and the screen closes with RESULT_OK.
 */
public class LocationUpdateFragment extends Fragment {
    private static final String ARG_USER = ".location.fragments.LocationUpdateFragment#USER";
    private static final String ARG_EXPLAIN = ".location.fragments.LocationUpdateFragment#EXPLAIN";
    /**
     * Matches the permission answer to this fragment's request in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 1;

    /**
     * The short screen, for a user who has turned sharing on before.
     */
    public static LocationUpdateFragment newInstance(UserContext userContext) {
        // The short text is shown.
        return newInstance(userContext, false);
    }

    /**
     * @param explain tell what sharing does, for a user who has not turned it on before
     */
    static LocationUpdateFragment newInstance(UserContext userContext, boolean explain) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, userContext);
        args.putBoolean(ARG_EXPLAIN, explain);
        LocationUpdateFragment fragment = new LocationUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_location_sharing, container, false);
        ((TextView) view.findViewById(R.id.wp_location_sharing_text)).setText(requireArguments().getBoolean(ARG_EXPLAIN)
                ? R.string.wp_location_sharing_explain : R.string.wp_location_sharing_update);
        // The lambda calls turnOn on each tap, so a second tap after a denial asks for the
        // permission again.
        view.findViewById(R.id.wp_location_sharing_turn_on).setOnClickListener(v -> turnOn());
        return view;
    }

    private void turnOn() {
        // With the permission already granted, sharing is enabled without prompting the user.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            enable();
        } else {
            // Requesting through the fragment sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or an empty result, as when the request is cancelled, leaves the screen open
        // and sharing off.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enable();
        }
    }

    private void enable() {
        // The preference is saved before the activity finishes, so the caller that gets RESULT_OK
        // already sees sharing on.
        LocationPreferences.setLocationSharingEnabled(true);
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }
}
