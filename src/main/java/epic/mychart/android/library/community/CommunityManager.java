package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Keeps the screens up to date with the user's linked organizations (the community): when the
 * accounts linked change, or data of a topic arrives from one of them, the open portal pages load
 * again.
 */
public final class CommunityManager {
    private static final CommunityManager instance = new CommunityManager();

    private CommunityManager() {
    }

    public static CommunityManager getInstance() {
        return instance;
    }

    /**
     * The linked accounts changed: the open pages and the person's alerts load again.
     */
    public static void refresh(Context context) {
        if (context == null) {
            return;
        }
        // Alerts refresh first. The broadcast then reloads every open portal page listening for
        // ACTION_REFRESH in this process. A null context does neither.
        AlertManager.getInstance().refreshAlerts(context, null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MyChartWebViewFragmentManager.ACTION_REFRESH));
    }

    /**
     * Data of the topic (a {@link IH2GManageMyAccountComponentAPI.CommunityUpdateContext}'s feature,
     * such as "medications") arrived from a linked organization: the open pages load again. A topic
     * that is none of those is left alone.
     */
    public void handleUpdate(String topicId) {
        // Uses the application context so an update can arrive while no screen is open. Until that
        // context is set, updates are dropped.
        Context context = MyChartManager.applicationContext;
        if (context == null || topicId == null) {
            return;
        }
        for (IH2GManageMyAccountComponentAPI.CommunityUpdateContext update : IH2GManageMyAccountComponentAPI.CommunityUpdateContext.values()) {
            // Feature names match in any case. The first match sends one refresh and returns, so
            // one update never reloads pages twice.
            if (update.getValue().getFeatureString().equalsIgnoreCase(topicId)) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MyChartWebViewFragmentManager.ACTION_REFRESH));
                return;
            }
        }
    }
}
