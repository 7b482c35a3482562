/*
 * Exercises the cancel-appointment screen in its two modes, a direct cancel and a request sent to
 * the clinic, against the test server's stored data. appointment builds the model from XML as the
 * list would, and open starts the screen. chooseReason waits for the reason section and picks from
 * the reasons dialog. latestDialog and message read whichever alert is on top once the main looper
 * idles. After each action the tests check both the activity's result and the server's
 * appointments array, so the server data is both the input and the evidence.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.XmlParserUtil;
import testsupport.TestSession;

/**
 * Cancelling an appointment, directly or by a request to the clinic.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelAppointmentTest {

    /**
     * The appointment as the appointment list has it from the server.
     */
    static Appointment appointment(String id, String status) {
        // The department phone number in this XML is what the refusal dialog later quotes and
        // dials; the status is left to the caller so that a past visit can be given.
        return XmlParserUtil.parse("<Appointment><ID>" + id + "</ID><Organization><OrganizationID>ORG1</OrganizationID></Organization>"
                + "<VisitType><Name>Office Visit</Name></VisitType><Department><Name>Cardiology</Name><PhoneNumber>555-0110</PhoneNumber>"
                + "</Department><Date>2030-06-20T14:30:00</Date><Status>" + status + "</Status></Appointment>", "Appointment", Appointment.class);
    }

    private static CancelAppointmentActivity open(Appointment appointment, boolean direct) {
        Intent intent = CancelAppointmentActivity.createIntent(RuntimeEnvironment.getApplication(), appointment, direct);
        return Robolectric.buildActivity(CancelAppointmentActivity.class, intent).setup().get();
    }

    /**
     * Reads the ids straight from the server's stored JSON, so a removed appointment shows up as
     * an absent id rather than through the app's own lists.
     */
    private static List<String> appointmentIds(TestSession session) {
        List<String> ids = new ArrayList<>();
        for (JsonElement appointment : session.server.getData().get("appointments").getAsJsonArray()) {
            ids.add(appointment.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    /**
     * The latest alert; null while a progress dialog is the latest.
     */
    private static AlertDialog latestDialog() {
        // Idling the main looper first lets dialogs posted by pending callbacks appear before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A progress dialog or any other non-alert dialog gives null, so this method can serve as
        // an await condition.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits for the linked appointments and the reasons, then picks the reason at the index.
     */
    private static void chooseReason(CancelAppointmentActivity activity, int index) {
        // The reason section becomes visible only after the linked appointments and reasons have
        // loaded, so the picker is clicked after this wait.
        assertNotNull(TestSession.await(() -> activity.findViewById(R.id.wp_reason_root).getVisibility() == View.VISIBLE ? true : null));
        activity.findViewById(R.id.CancelAppt_Reasons).performClick();
        AlertDialog reasons = latestDialog();
        // The same index serves as both the list position and the row id.
        reasons.getListView().performItemClick(null, index, index);
        // Idles again so the choice reaches the screen before the caller reads the reason label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDirectCancelRemovesTheAppointmentAndTheOnesLinkedToIt() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            List<Intent> refreshes = new ArrayList<>();
            // Collects refresh broadcasts sent through the local broadcast manager; the test
            // expects exactly one after the cancel.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshes.add(intent);
                }
            }, new IntentFilter(MyChartWebViewFragmentManager.ACTION_REFRESH));
            CancelAppointmentActivity activity = open(appointment("APT-1001", "Scheduled"), true);

            chooseReason(activity, 0);
            assertEquals("Feeling better", ((TextView) activity.findViewById(R.id.CancelAppt_Reasons)).getText().toString());
            assertEquals("Related appointments cancelled with it: 1",
                    ((TextView) activity.findViewById(R.id.wp_linked_appointments_header_label)).getText().toString());
            ((EditText) activity.findViewById(R.id.CancelAppt_MessageBody)).setText("Moving away");
            activity.findViewById(R.id.CancelAppt_CancelButton).performClick();

            assertNotNull(TestSession.await(() -> activity.isFinishing() ? true : null));
            assertEquals(101, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            // The result lists the chosen appointment and the one linked to it, in that order,
            // since list equality compares order.
            assertEquals(List.of("APT-1001", "APT-1002"), result.getStringArrayListExtra("extras_canceled_appts"));
            assertTrue(result.getBooleanExtra("isDirCancel", false));
            assertFalse(appointmentIds(session).contains("APT-1001"));
            assertFalse(appointmentIds(session).contains("APT-1002"));
            assertEquals(1, refreshes.size());
        }
    }

    @Test
    public void aDirectCancelWithoutTheRequiredReasonIsNotSent() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            CancelAppointmentActivity activity = open(appointment("APT-1001", "Scheduled"), true);
            assertNotNull(TestSession.await(() -> activity.findViewById(R.id.wp_reason_root).getVisibility() == View.VISIBLE ? true : null));
            assertEquals("Reason for cancelling (required)", ((TextView) activity.findViewById(R.id.CancelAppt_Reasons)).getText().toString());

            // No reason has been picked yet, so the click is expected to stop at a validation
            // alert rather than reach the server.
            activity.findViewById(R.id.CancelAppt_CancelButton).performClick();

            assertEquals("Please choose a reason for cancelling.", message(latestDialog()));
            assertFalse(activity.isFinishing());
            // The appointment still being in the server data shows that no cancel call went
            // through.
            assertTrue(appointmentIds(session).contains("APT-1001"));
        }
    }

    @Test
    public void aCancelRequestKeepsTheAppointmentAndTellsTheClinic() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            CancelAppointmentActivity activity = open(appointment("APT-1001", "Scheduled"), false);

            ((EditText) activity.findViewById(R.id.CancelAppt_MessageBody)).setText("Can we move it to a morning?");
            activity.findViewById(R.id.CancelAppt_CancelButton).performClick();

            assertNotNull(TestSession.await(() -> activity.isFinishing() ? true : null));
            // A request lists only the one appointment; no linked ones are gathered, unlike the
            // direct cancel.
            assertEquals(List.of("APT-1001"), shadowOf(activity).getResultIntent().getStringArrayListExtra("extras_canceled_appts"));
            // The appointment stays first in the server's array, with the request stored on it as
            // a cancelRequest object.
            JsonObject request = session.server.getData().get("appointments").getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("cancelRequest");
            assertEquals("Appointment cancellation request", request.get("subject").getAsString());
            assertEquals("Can we move it to a morning?", request.get("comment").getAsString());
        }
    }

    /**
     * The server refuses to cancel a visit that has already taken place: the user is offered to
     * phone the clinic instead.
     */
    @Test
    public void aRefusedCancelOffersToPhoneTheClinic() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            CancelAppointmentActivity activity = open(appointment("APT-0901", "Documented"), true);
            chooseReason(activity, 2);

            activity.findViewById(R.id.CancelAppt_CancelButton).performClick();

            // The first alert after the click may be a progress dialog or another message, so the
            // wait continues until an alert quoting the clinic's number is on top.
            AlertDialog offer = TestSession.await(() -> {
                AlertDialog dialog = latestDialog();
                return dialog != null && message(dialog).contains("555-0110") ? dialog : null;
            });
            assertEquals("Your appointment could not be cancelled online. Call the clinic at 555-0110 to cancel it?", message(offer));
            // Accepting the offer should start a dial intent with the department phone as a tel
            // URI; idling lets the click's handler run first.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:555-0110", dial.getDataString());
            // The appointment remains on the server because the cancel was refused.
            assertTrue(appointmentIds(session).contains("APT-0901"));
        }
    }
}
