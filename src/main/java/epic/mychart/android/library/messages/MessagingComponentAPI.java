/*
 * Builds the portal's messaging web pages for other components, and says whether a session may
 * open them. The access checks test the patient context and the patient's MEDICALADVICE security
 * point; the encounter check adds one step before the general one. Every page is first described
 * as a Bundle holding a web path and a list of name and value parameters. Methods that return a
 * Bundle hand that description to the caller. Methods that return a fragment pass it to
 * fragment(), which reads the two keys back and opens the page titled as messaging with no
 * buttons.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

import epic.mychart.android.library.R;

/**
 * The portal's messaging web pages for other components: the inbox, a message, a reply, and a new
 * message (to anyone, to a provider, or about an encounter). Each page is described by arguments
 * (its path and parameters) from which its fragment is made.
 */
public class MessagingComponentAPI implements IMessagingComponentAPI {
    /**
     * Keys of the Bundle that arguments() writes and fragment() reads back; a Bundle made
     * elsewhere must use the same keys for fragment() to find its path and parameters.
     */
    static final String KEY_WEB_PATH = "MessagingComponentAPI.webPath";
    static final String KEY_PARAMETERS = "MessagingComponentAPI.parameters";
    /**
     * Web paths under the portal: the inbox, a new message, one message, and a reply.
     */
    private static final String INBOX_PATH = "messaging";
    private static final String COMPOSE_PATH = "messaging/compose";
    private static final String MESSAGE_PATH = "messaging/message";
    private static final String REPLY_PATH = "messaging/reply";

    /**
     * Allowed to a logged-in session whose patient may ask for medical advice.
     */
    @Override
    public ComponentAccessResult getMessagingAccess(PatientContext patientContext) {
        // A null context, user or patient all count as not logged in, so the patient is never
        // dereferenced while null.
        if (patientContext == null || patientContext.getUser() == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Being logged in is not enough; without the MEDICALADVICE security point the answer is
        // MISSING_SECURITY.
        return patientContext.getPatient().hasSecurityPoint("MEDICALADVICE") ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
    }

    @Override
    public ComponentAccessResult getEncounterMessagingAccess(EncounterContext encounterContext) {
        // A context that has no encounter is refused here. A null context passes through to
        // getMessagingAccess, which answers NOT_AUTHENTICATED.
        if (encounterContext != null && encounterContext.getEncounter() == null) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return getMessagingAccess(encounterContext);
    }

    @Override
    public MyChartWebViewFragment getMessagingFragment(PatientContext patientContext, Context context) {
        return fragment(patientContext, context, arguments(INBOX_PATH));
    }

    @Override
    public MyChartWebViewFragment getMessagingFragmentForPatient(PatientContext patientContext, Context context) {
        // The patient context and its patient must not be null, because the patient's WPR id
        // becomes the patientWpr parameter.
        return fragment(patientContext, context, arguments(INBOX_PATH, "patientWpr", patientContext.getPatient().getWPRID()));
    }

    @Override
    public Bundle getMessagingArguments(PatientContext patientContext, String subject, String messageBody, boolean isProxy, String orgOid) {
        // isProxy is sent as the text "true" or "false". A null subject, body or orgOid is left
        // out of the parameters.
        return arguments(COMPOSE_PATH, "subject", subject, "body", messageBody, "isProxy", String.valueOf(isProxy), "orgId", orgOid);
    }

    @Override
    public MyChartWebViewFragment getProviderMessagingFragment(PatientContext patientContext, Context context, IMessageProvider messageProvider) {
        return fragment(patientContext, context, getProviderMessageArguments(patientContext, messageProvider));
    }

    /**
     * A new message to the provider, who is named by an encrypted id when the provider has one.
     */
    @Override
    public Bundle getProviderMessageArguments(PatientContext patientContext, IMessageProvider messageProvider) {
        // The organization id stays null when the provider names no organization, and arguments()
        // then leaves orgId out.
        String orgId = messageProvider.getPEOrganizationForMessage() == null ? null : messageProvider.getPEOrganizationForMessage().getOrganizationID();
        // The parameter name follows the id's form: eProviderId when isIdEncrypted() is true, else
        // providerId, with the same value either way.
        return arguments(COMPOSE_PATH, messageProvider.isIdEncrypted() ? "eProviderId" : "providerId", messageProvider.getId(), "orgId", orgId);
    }

    @Override
    public MyChartWebViewFragment getEncounterMessagingFragment(EncounterContext encounterContext, Context context, String subject) {
        // The encounter context and its encounter must not be null; the encounter's identifier is
        // sent as the csn parameter.
        return fragment(encounterContext, context, arguments(COMPOSE_PATH, "subject", subject, "csn", encounterContext.getEncounter().getIdentifier()));
    }

    @Override
    public MyChartWebViewFragment getComposeFragment(PatientContext patientContext, Context context) {
        return fragment(patientContext, context, arguments(COMPOSE_PATH));
    }

    @Override
    public Bundle getComposeArguments(PatientContext patientContext, String guid, String pageNumber) {
        // A null guid or page number is left out, so the compose page gets only the values that
        // were given.
        return arguments(COMPOSE_PATH, "guid", guid, "page", pageNumber);
    }

    @Override
    public MyChartWebViewFragment getInboxFragment(PatientContext patientContext, Context context) {
        return fragment(patientContext, context, arguments(INBOX_PATH));
    }

    @Override
    public Bundle getMessageArguments(PatientContext patientContext, String messageId) {
        return arguments(MESSAGE_PATH, "messageId", messageId);
    }

    @Override
    public Bundle getReplyArguments(PatientContext patientContext, String shardIndex, String pageNumber) {
        // The shard index and page number go out as the shard and page parameters; a null one is
        // left out.
        return arguments(REPLY_PATH, "shard", shardIndex, "page", pageNumber);
    }

    /**
     * A page's arguments: its path, and its parameters from name and value pairs (those whose value
     * is null left out).
     */
    private static Bundle arguments(String webPath, String... namesAndValues) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // Reads the pairs two at a time, and i + 1 < length drops a trailing name that has no
        // value. For example ("subject", "Hi", "orgId", null) gives the single parameter
        // subject=Hi, and ("page") gives none.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                parameters.add(new Parameter(namesAndValues[i], namesAndValues[i + 1]));
            }
        }
        Bundle arguments = new Bundle();
        arguments.putString(KEY_WEB_PATH, webPath);
        arguments.putParcelableArrayList(KEY_PARAMETERS, parameters);
        return arguments;
    }

    private static MyChartWebViewFragment fragment(PatientContext patientContext, Context context, Bundle arguments) {
        ArrayList<Parameter> parameters = arguments.getParcelableArrayList(KEY_PARAMETERS);
        // patientContext must not be null. The path and parameters come back out of the Bundle
        // under the same keys that arguments() used.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, arguments.getString(KEY_WEB_PATH), parameters);
        // Every fragment here has the same messaging title and no button style, whichever page it
        // shows.
        return MyChartWebViewFragment.newInstance(args, null, context.getString(R.string.wp_messaging_title), MyChartWebViewFragment.ButtonStyle.NONE);
    }
}
