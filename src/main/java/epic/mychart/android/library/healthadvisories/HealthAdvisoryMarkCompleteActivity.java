/*
 * Opens the portal's web page for marking a health reminder's topic complete. makeIntent packs the
 * user, topic, program and topic name into extras. readIntentExtras turns them back into the page
 * title and into one query parameter for each extra that is present.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The portal's page where the patient tells that a health reminder's topic (a screening, a
 * vaccine) was done.
 */
public class HealthAdvisoryMarkCompleteActivity extends JavaScriptWebViewActivity {
    /**
     * The keys carry the class name, which keeps them apart from the extras of other screens.
     */
    private static final String EXTRA_USER_ID = "HealthAdvisoryMarkCompleteActivity#userId";
    private static final String EXTRA_TOPIC_ID = "HealthAdvisoryMarkCompleteActivity#topicId";
    private static final String EXTRA_PROGRAM_NAME = "HealthAdvisoryMarkCompleteActivity#programName";
    private static final String EXTRA_TOPIC_NAME = "HealthAdvisoryMarkCompleteActivity#topicName";

    public static Intent makeIntent(Context context, String userId, String topicId, String programName, String topicName) {
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        intent.putExtra(EXTRA_PROGRAM_NAME, programName);
        intent.putExtra(EXTRA_TOPIC_NAME, topicName);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        String topicName = intent.getStringExtra(EXTRA_TOPIC_NAME);
        // Without a topic name the generic title is used; with one, the name is put into the
        // formatted title.
        pageTitle = topicName == null ? getString(R.string.wp_health_advisory_mark_complete_title)
                : getString(R.string.wp_health_advisory_mark_complete_topic_title, topicName);
        loadingContainer = findViewById(R.id.Loading_Container);
        List<Parameter> parameters = new ArrayList<>();
        // A missing extra adds no parameter at all; for example, an intent with only a topic id
        // loads the page with the single parameter topicId.
        if (intent.getStringExtra(EXTRA_TOPIC_ID) != null) {
            parameters.add(new Parameter("topicId", intent.getStringExtra(EXTRA_TOPIC_ID)));
        }
        if (intent.getStringExtra(EXTRA_PROGRAM_NAME) != null) {
            parameters.add(new Parameter("program", intent.getStringExtra(EXTRA_PROGRAM_NAME)));
        }
        // The user id is sent under the portal's own parameter name, wprid.
        if (intent.getStringExtra(EXTRA_USER_ID) != null) {
            parameters.add(new Parameter("wprid", intent.getStringExtra(EXTRA_USER_ID)));
        }
        loadWebApp("healthadvisories/markcomplete", parameters, true);
    }

    @Override
    protected void setupTitle() {
        // pageTitle is set in readIntentExtras, so that must have run before the title is set
        // here.
        setTitle(pageTitle);
    }
}
