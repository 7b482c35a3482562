package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The person's health summary (problems, allergies, immunizations), the portal's page for the
 * person shown. It is made by class name, so it takes its arguments from the session.
 */
public class HealthSummaryFragment extends MyChartWebViewFragment {
    @Override
    public void onAttach(@NonNull Context context) {
        // Arguments are built only when none were given, so a caller's own arguments are kept.
        // They are set before the parent's onAttach runs.
        if (getArguments() == null) {
            Bundle arguments = new Bundle();
            // The user and patient are those of the session at attach time.
            arguments.putParcelable(KEY_WEBVIEW_ARGS, new MyChartWebArgs(SessionStore.getUserContext(), SessionStore.getPatientContext(), "healthsummary", null));
            arguments.putString(KEY_TITLE, context.getString(R.string.wp_health_summary_title));
            setArguments(arguments);
        }
        super.onAttach(context);
    }
}
