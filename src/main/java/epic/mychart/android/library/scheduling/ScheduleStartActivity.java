package epic.mychart.android.library.scheduling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Where scheduling starts when another app opens it through the library. When the flow has booked
 * an appointment it comes back here, and this screen hands the appointment's id to whoever started
 * scheduling (as {@link Activity#RESULT_OK} with {@link #EXTRA_APPOINTMENT_ID}) and closes.
 */
public class ScheduleStartActivity extends AppCompatActivity {
    public static final String EXTRA_APPOINTMENT_ID = "epic.mychart.android.library.scheduling.ScheduleStartActivity.EXTRA_APPOINTMENT_ID";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.ScheduleStartActivity.EXTRA_ORIGIN";

    /**
     * Where the scheduling flow was started from, which decides where it goes once a slot is booked.
     */
    public enum Origin {
        /**
         * The list of the patient's appointments: the new appointment's details follow.
         */
        APPOINTMENTS_ACTIVITY,
        /**
         * The app's main screen, which is shown again.
         */
        MAIN_ACTIVITY,
        /**
         * Another app, through the library: this screen reports the booking back to it.
         */
        LIBRARY
    }

    /**
     * The intent that brings the flow back here once the appointment is booked.
     */
    public static Intent createScheduledIntent(Context context, String appointmentId, Origin origin) {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.putExtra(EXTRA_APPOINTMENT_ID, appointmentId);
        // The origin goes in as an enum extra and is not read by this screen.
        intent.putExtra(EXTRA_ORIGIN, origin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportScheduled(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An instance that already exists gets the booked intent here rather than through
        // onCreate, so both paths report the result.
        reportScheduled(intent);
    }

    private void reportScheduled(Intent intent) {
        String appointmentId = intent.getStringExtra(EXTRA_APPOINTMENT_ID);
        // Without an appointment id the screen sets no result and stays open.
        if (appointmentId != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_APPOINTMENT_ID, appointmentId));
            finish();
        }
    }
}
