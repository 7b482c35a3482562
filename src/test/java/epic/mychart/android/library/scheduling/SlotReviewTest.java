/*
 * Tests the slot review screen against the stub server behind TestSession: each test logs in,
 * opens the review screen for one slot and then books it, finds it taken, or is asked for a
 * comment. The review helper builds the screen from a parsed slot and a provider-to-departments
 * map, then waits until the content is shown or a dialog has appeared. After that, the tests read
 * the server's JSON data directly to check whether the slot got an appointment and whether a
 * booking was added. The alert helper settles the main looper first, so a dialog posted by a
 * server reply is showing before its message is read.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.XmlParserUtil;
import testsupport.TestSession;

/**
 * Reviewing a slot and booking it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotReviewTest {

    /**
     * The review screen of the slot as the slot search offered it, reached from another app.
     */
    private static SlotReviewActivity review(String date, String provider, String department) {
        // The slot is parsed from an XML string assembled from the arguments, so each test picks
        // its slot by date, provider and department, while the visit type stays fixed.
        Slot slot = XmlParserUtil.parse("<Slot><Date>" + date + "</Date><ProviderID>" + provider + "</ProviderID><DepartmentID>"
                + department + "</DepartmentID><VisitTypeID>Office Visit</VisitTypeID></Slot>", "Slot", Slot.class);
        // The map holds a single entry: the slot's provider, listed with its one department.
        HashMap<String, ArrayList<String>> providers = new HashMap<>();
        providers.put(provider, new ArrayList<>(List.of(department)));
        Intent intent = SlotReviewActivity.createIntent(RuntimeEnvironment.getApplication(), slot, 0, providers, ScheduleStartActivity.Origin.LIBRARY);
        SlotReviewActivity activity = Robolectric.buildActivity(SlotReviewActivity.class, intent).setup().get();
        // The lambda returns null while neither the content nor a dialog is showing, so await
        // keeps polling; once either appears, it returns true. Waiting for either outcome lets one
        // helper serve both tests where the slot opens normally and tests where the screen rejects
        // it with an alert.
        assertNotNull(TestSession.await(() -> activity.findViewById(R.id.SlotReview_Content).getVisibility() == View.VISIBLE
                || ShadowDialog.getLatestDialog() != null ? true : null));
        return activity;
    }

    private static String text(SlotReviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JsonObject slot(TestSession session, String date) {
        // Walks the stub server's scheduling slots and returns the live JSON object for the slot
        // with the given date, so changing it also changes what the server answers. The helper
        // returns null when no slot has that date.
        for (JsonElement slot : session.server.getData().get("scheduling").getAsJsonObject().getAsJsonArray("slots")) {
            if (slot.getAsJsonObject().get("date").getAsString().equals(date)) {
                return slot.getAsJsonObject();
            }
        }
        return null;
    }

    private static String alert() {
        // Dialogs raised from callbacks are posted to the main looper, so idling it first makes
        // sure the latest dialog is already shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message view of an AlertDialog has the platform's android.R.id.message id; the
        // helper returns null when no dialog has been shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aReviewedSlotIsBookedAndReportedBackToTheApp() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            SlotReviewActivity activity = review("2030-08-05T09:00:00", "PROV-RIVERA", "DEP-CARD");

            // These expected texts come from the stub server's provider and department data, which
            // shows that the screen filled itself from the server and not from the intent alone.
            assertEquals("Office Visit", text(activity, R.id.SlotReview_VisitType));
            assertEquals("Dr. Ana Rivera", text(activity, R.id.SlotReview_Provider));
            assertEquals("555-0110", text(activity, R.id.SlotReview_Phone_Text));
            assertEquals("100 Lake Street\nSpringfield, IL 62701", text(activity, R.id.SlotReview_Directions_Text));
            assertEquals("Please note:\nA referral is required for this visit.", text(activity, R.id.SlotReview_Warnings));
            activity.findViewById(R.id.SlotReview_Schedule).performClick();

            // await polls until the screen has started its next activity, because the booking
            // reply arrives asynchronously.
            Intent next = TestSession.await(() -> shadowOf(activity).peekNextStartedActivity());
            assertEquals(ScheduleStartActivity.class.getName(), next.getComponent().getClassName());
            String id = next.getStringExtra(ScheduleStartActivity.EXTRA_APPOINTMENT_ID);
            // The appointment id handed to the next screen must be the one the server wrote onto
            // the booked slot.
            assertEquals(id, slot(session, "2030-08-05T09:00:00").get("appointment").getAsString());
            JsonArray appointments = session.server.getData().get("appointments").getAsJsonArray();
            // A new booking is appended, so the last element of the appointments array is the one
            // this test made; its patient must be the logged-in user's.
            JsonObject booked = appointments.get(appointments.size() - 1).getAsJsonObject();
            assertEquals(id, booked.get("id").getAsString());
            assertEquals("P-ALICE", booked.get("patient").getAsString());
        }
    }

    @Test
    public void aSlotTakenBetweenReviewAndBookingIsNotBooked() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            SlotReviewActivity activity = review("2030-08-05T09:30:00", "PROV-RIVERA", "DEP-CARD");
            // The appointment count is recorded before the click so the test can show afterwards
            // that nothing was added.
            int appointments = session.server.getData().get("appointments").getAsJsonArray().size();
            // Marking the slot as booked in the server data after the screen has loaded stands for
            // another booking made between review and confirmation.
            slot(session, "2030-08-05T09:30:00").addProperty("appointment", "APT-OTHER");

            activity.findViewById(R.id.SlotReview_Schedule).performClick();

            assertEquals("This appointment could not be scheduled. Please choose another time.", TestSession.await(SlotReviewTest::alert));
            // With no started activity and the screen not finishing, the user stays on the review
            // screen to choose again.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
            assertEquals(appointments, session.server.getData().get("appointments").getAsJsonArray().size());
        }
    }

    @Test
    public void aTakenSlotIsNotOfferedForBooking() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            // This slot is already taken when the screen opens, so the rejection comes straight
            // from the open and no click is needed.
            SlotReviewActivity activity = review("2030-06-20T14:30:00", "PROV-RIVERA", "DEP-CARD");

            assertEquals("This time is no longer available. Please choose another one.", alert());
            // The review content stays hidden, so the taken slot can't be booked from this screen.
            assertEquals(View.GONE, activity.findViewById(R.id.SlotReview_Content).getVisibility());
        }
    }

    /**
     * Dr. Okafor asks for a comment: without one, booking only says so.
     */
    @Test
    public void aRequiredCommentIsAskedForBeforeBooking() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("bob", "ORG1");
            SlotReviewActivity activity = review("2030-08-07T16:00:00", "PROV-OKAFOR", "DEP-FAM");

            // No comment is entered before the click, so the screen asks for one instead of
            // booking.
            activity.findViewById(R.id.SlotReview_Schedule).performClick();

            assertEquals("Please enter a comment for the clinic.", alert());
            // The slot has no appointment property, so no booking reached the server.
            assertFalse(slot(session, "2030-08-07T16:00:00").has("appointment"));
        }
    }
}
