/*
 * The test plays a video visit's waiting room against the stub server. It logs alice in, parses an
 * appointment from XML, and opens the waiting room. Then it polls with await until the server's
 * video record, the WebView, or a started activity show the expected state. Setting
 * providerConnected in the server's data plays the provider's side. await also builds each service
 * the app asks to start and keeps the last one in statusService, so the test can check that it
 * stopped itself.
 */
package epic.mychart.android.library.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.XmlParserUtil;
import testsupport.TestSession;

/**
 * Waiting for a video visit's provider, and joining the visit.
 */
@RunWith(RobolectricTestRunner.class)
public class TelehealthWaitingRoomTest {

    /**
     * Scans the server's appointments for APT-1003 and returns its live "video" object, so edits
     * made here reach the server; it returns null when no appointment has that id.
     */
    private static JsonObject video(TestSession session) {
        for (JsonElement appointment : session.server.getData().get("appointments").getAsJsonArray()) {
            if (appointment.getAsJsonObject().get("id").getAsString().equals("APT-1003")) {
                return appointment.getAsJsonObject().getAsJsonObject("video");
            }
        }
        return null;
    }

    /**
     * The status service that the app started last.
     */
    private static StreamingStatusService statusService;

    /**
     * Runs the main looper, and each service that the app starts, until the value is there (the
     * waiting room polls and joins after a few seconds of its own timers).
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 1500 times with a 10 ms sleep, which is at least 15 seconds in all, and
        // stops as soon as the supplier gives a non-null value.
        for (int i = 0; i < 1500 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started services without running them, so each one is built
            // here, created, and sent a start command with flags 0 and start id 1.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                statusService = Robolectric.buildService(StreamingStatusService.class, service).create().startCommand(0, 1).get();
            }
        }
        // Gives back the last value read, which is still null if time ran out; the callers'
        // asserts catch that case.
        return value.get();
    }

    @Test
    public void thePatientWaitsForTheProviderAndJoinsTheVisit() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            Appointment appointment = XmlParserUtil.parse("<Appointment><ID>APT-1003</ID><Organization><OrganizationID>ORG1</OrganizationID>"
                    + "</Organization><VisitType><Name>Video Visit</Name></VisitType><Provider><Name>Dr. Ana Rivera</Name></Provider>"
                    + "<Status>Scheduled</Status><WaitingRoomExtension>VIDEO_WAITING_ROOM</WaitingRoomExtension></Appointment>", "Appointment", Appointment.class);
            TelehealthWaitingRoomActivity room = Robolectric.buildActivity(TelehealthWaitingRoomActivity.class,
                    TelehealthWaitingRoomActivity.createIntent(RuntimeEnvironment.getApplication(), appointment)).setup().get();
            WebView page = room.findViewById(R.id.WP_WaitRoom_WebView);

            // The supplier returns true or null, because await waits only on null; this waits
            // until the server sees the Waiting status.
            assertNotNull(await(() -> video(session).get("streamingStatus").getAsInt() == VideoStreamStatus.Waiting.getValue() ? true : null));
            // The WebView must end up on the organization's waiting-room page for this appointment
            // id.
            assertTrue(await(() -> shadowOf(page).getLastLoadedUrl()).endsWith("/ORG1/waitingroom?dat=APT-1003"));
            assertEquals(View.GONE, room.findViewById(R.id.WP_WaitRoom_Overlay).getVisibility());

            video(session).addProperty("providerConnected", true);

            // peekNextStartedActivity leaves the intent in place, and await keeps running timers
            // until the room launches the visit.
            Intent visit = await(() -> shadowOf(room).peekNextStartedActivity());
            assertEquals(View.VISIBLE, room.findViewById(R.id.WP_WaitRoom_Overlay).getVisibility());
            assertEquals(VidyoVisitActivity.class.getName(), visit.getComponent().getClassName());
            assertTrue(room.isFinishing());
            assertEquals(VideoStreamStatus.Ended.getValue(), video(session).get("streamingStatus").getAsInt());
            // The service that sent the status stops once it is sent.
            assertNotNull(await(() -> shadowOf(statusService).isStoppedBySelf() ? true : null));
            // The visit screen gets the server's video key through its intent extra.
            assertEquals(video(session).get("key").getAsString(),
                    visit.getStringExtra("epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity.EXTRA_VIDEO_VISIT_KEY"));
        }
    }
}
