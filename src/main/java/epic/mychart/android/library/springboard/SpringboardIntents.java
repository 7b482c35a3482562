package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.attachments.AttachmentLauncherActivity;
import epic.mychart.android.library.attachments.TiffLauncherActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The intents that open the app's features, as the menu and deep links start them.
 */
public final class SpringboardIntents {
    private SpringboardIntents() {
    }

    /**
     * The intent that opens the feature's screen for the current patient.
     *
     * @param url the link that asked for the feature
     * @return null if the app has no screen for the feature
     */
    public static Intent createIntent(Context context, BaseFeatureType type, String url) {
        if (context == null || type == null) {
            return null;
        }
        switch (type) {
            case ONMYWAY:
                return new Intent(context, WebOnMyWayActivity.class);
            case PREMIUM_BILLING:
                return new Intent(context, WebPremiumBillingActivity.class);
            case MESSAGES_LIST:
            case MESSAGE_DETAIL:
                return new Intent(context, MessagesActivity.class);
            case GET_MEDICAL_ADVICE:
                return ComposeActivity.newIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
            case OPEN_ATTACHMENT:
                return new Intent(context, AttachmentLauncherActivity.class);
            case TIFF_ATTACHMENT:
                return new Intent(context, TiffLauncherActivity.class);
            case SCHEDULE_APPOINTMENT:
            case WEB_SCHEDULE_APPOINTMENT:
            case QUICKSCHEDULE:
                // An on-demand video visit is scheduled there too, with the link's reason for visit
                return WebSchedulingActivity.makeIntent(context, null, null, null, null);
            case COVID_STATUS: {
                IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
                return api == null ? null : componentIntent(context, api.getInfectionControlFragment(patientContext(), type.getName(context)));
            }
            case CARE_TEAM_ACTIVITY: {
                ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
                return api == null ? null : componentIntent(context, api.getCareTeamFragment(patientContext(), type.getName(context)));
            }
            default:
                return null;
        }
    }

    private static PatientContext patientContext() {
        return SessionStore.getUser() == null ? null : SessionStore.getPatientContext();
    }

    private static Intent componentIntent(Context context, Fragment fragment) {
        return fragment == null ? null : ComponentActivity.makeIntent(context, fragment);
    }
}
