/*
 * Keeps, for each account id, the alerts the server last returned. refreshAlerts picks the person,
 * finds their index in the session, and fetches the "alerts" service in the background. The
 * "Alerts" element is parsed into an AlertList, whose list then replaces the one stored for that
 * account. A failed fetch leaves the stored list as it was. reset empties the map under the same
 * lock that guards the stored lists.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The alerts of the session, per person, as the server last gave them.
 */
public final class AlertManager {
    private static final AlertManager instance = new AlertManager();

    /**
     * Keyed by IWPPerson.getAccountId, one list per person.
     */
    private final Map<String, List<Alert>> alerts = new HashMap<>();

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return instance;
    }

    /**
     * Asks the server for the person's alerts again (null: the person whose record is open), after
     * something may have changed them.
     */
    public void refreshAlerts(Context context, IWPPerson forPerson) {
        final IWPPerson person = forPerson != null ? forPerson : SessionStore.getCurrentPerson();
        if (person == null) {
            return;
        }
        // A PatientAccess is looked up among the session's patients; any other person is taken as
        // the local user.
        int index = person instanceof PatientAccess ? SessionStore.indexOfPatient((PatientAccess) person) : SessionStore.getLocalUserIndex();
        CustomAsyncTask<AlertList> task = new CustomAsyncTask<>(context, new ResultCallback<AlertList>() {
            @Override
            public void onSuccess(AlertList result) {
                // Locks the manager, as the synchronized reset does, so a put and a clear never
                // interleave.
                synchronized (AlertManager.this) {
                    alerts.put(person.getAccountId(), result.items);
                }
            }

            @Override
            public void onFailure(ServerError error) {
            }
        });
        task.executeGet("alerts", null, AlertList.class, "Alerts", index);
    }

    /**
     * Forgets the alerts, as a new session starts.
     */
    public synchronized void reset() {
        alerts.clear();
    }

    /**
     * The answer of the alerts service.
     */
    public static class AlertList implements XmlParsable {
        private final List<Alert> items = new ArrayList<>();

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            // Appends the Alert children of the element, so one parse on a fresh AlertList gives
            // exactly the server's list.
            items.addAll(XmlParserUtil.parseList(parser, "Alert", elementName, Alert.class).getItems());
        }
    }
}
