/*
 * STAND-IN: the video vendor's own client, which holds the visit itself, is a device-side program
 * that can't be had. This screen stands in for it: the waiting room opens it with the visit's key
 * when the provider has joined, and it shows that key and says that the video client is missing.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.InitVideoResponse;

/**
 * Stand-in for the video vendor's client, opened with the visit's key.
 */
public class VidyoVisitActivity extends AppCompatActivity {
    private static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity.EXTRA_APPOINTMENT";
    private static final String EXTRA_VIDEO_VISIT_KEY = "epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity.EXTRA_VIDEO_VISIT_KEY";

    /**
     * Only the visit key is taken from the response, so the response must not be null. The
     * appointment travels as a parcelable extra.
     */
    public static Intent makeIntent(Context context, Appointment appointment, InitVideoResponse response) {
        return new Intent(context, VidyoVisitActivity.class)
                .putExtra(EXTRA_APPOINTMENT, appointment)
                .putExtra(EXTRA_VIDEO_VISIT_KEY, response.getVideoVisitKey());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The appointment may be missing from the intent. In that case the visit type is shown as
        // empty text.
        Appointment appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_video_standin_padding);
        text.setPadding(padding, padding, padding, padding);
        // The message takes two arguments in this order: the visit type's display name, then the
        // visit key. The key is null when the extra is absent.
        text.setText(getString(R.string.wp_video_standin_message,
                appointment == null ? "" : appointment.getVisitType().getDisplayName(this),
                getIntent().getStringExtra(EXTRA_VIDEO_VISIT_KEY)));
        // The single text view is the whole screen; no layout file is inflated.
        setContentView(text);
    }
}
