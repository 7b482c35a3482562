package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the screens of one appointment.
 */
public final class AppointmentNavigator {
    /**
     * The portal's page with an appointment's details.
     */
    static final String DETAILS_PAGE = "appointmentdetails";

    private AppointmentNavigator() {
    }

    /**
     * The screen with the appointment's details, for the current patient.
     *
     * @param organization the organization that holds the appointment; null for the user's own
     */
    public static Intent createAppointmentIntent(Context context, String appointmentId, OrganizationInfo organization) {
        // The patient context is read from SessionStore at call time, so the screen opens on
        // whoever is current then.
        return createAppointmentIntent(context, SessionStore.getPatientContext(), appointmentId, organization);
    }

    /**
     * The screen with the appointment's details, on the given patient's record.
     */
    public static Intent createAppointmentIntent(Context context, PatientContext patientContext, String appointmentId, OrganizationInfo organization) {
        List<Parameter> parameters = new ArrayList<>();
        // The portal page receives the appointment id under the name "csn".
        parameters.add(new Parameter("csn", appointmentId));
        // For a null or non-external organization, only "csn" is sent.
        if (organization != null && organization.isExternal()) {
            parameters.add(new Parameter("h2g_org_id", organization.getOrganizationId()));
        }
        // The user context always comes from the session, even when another patient's context is
        // passed in.
        MyChartWebArgs args = new MyChartWebArgs(SessionStore.getUserContext(), patientContext, DETAILS_PAGE, parameters);
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_appointment_details_title), MyChartWebViewFragment.ButtonStyle.NONE));
    }
}
