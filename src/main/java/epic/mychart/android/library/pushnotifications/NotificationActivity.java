/*
 * Handles a tap on a posted notification by reading the notification's extras from the launching
 * intent and running a deep link through DeepLinkManager. A WrongOrgAlertProvider built from the
 * org ID is always supplied. When a server notification ID is present, a
 * PushNotificationDeepLinkLoader and a push-notification context are added as well. The screen has
 * no content of its own, and most lifecycle hooks are empty. It finishes on resume unless
 * PendingDeepLink reported a pending link when it was created.
 */
package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;

import epic.mychart.android.library.R;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.deeplink.WrongOrgAlertProvider;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An activity that handles a notification click.
 */

public class NotificationActivity extends MyChartActivity
{
    /**
     * Set once in onCreate from PendingDeepLink and read in onResume to decide whether to close.
     */
    private boolean finishOnResume;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_web_view);
        Intent intent = getIntent();
        String from = intent.getStringExtra("epic.mychart.android.library.device.notificationactivity#from");
        String PNIDServer = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#pnidserver");
        String orgId = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid");
        // Present only on debug notifications; otherwise null, and handed to the loader as is.
        PushNotificationDeepLinkLoader.DeepLinkRequest debugRequest = (PushNotificationDeepLinkLoader.DeepLinkRequest)intent.getSerializableExtra("epic.mychart.android.library.utilities.NotificationUtil#debuginfo");
        String apptID = intent.getStringExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt");
        // An arrived-appointment ID is recorded before any deep link runs.
        if (!StringUtils.isNullOrEmpty(apptID))
        {
            AppointmentLocationManager.setArrivedAppointment(new MonitoredForArrivalAppointment(apptID));
        }
        //If this activity is the root of its task, launch MyChart first (when the app has a launcher screen).
        Intent launchIntent = MyChartManager.getLaunchIntent(this);
        // The launch screen is started before the deep link runs, and only when this activity is
        // its task's root and a launch intent exists.
        if (isTaskRoot() && launchIntent != null)
        {
            startActivity(launchIntent);
        }
        Map<DeepLinkParam, Object> deepLinkParams = new HashMap<>();
        // Without a server notification ID, no context or data loader is added.
        if (!StringUtils.isNullOrEmpty(PNIDServer))
        {
            DeepLinkContext context = DeepLinkContext.PushNotification;
            context.setId(PNIDServer);
            deepLinkParams.put(DeepLinkParam.Context, context);
            PushNotificationDeepLinkLoader loader = new PushNotificationDeepLinkLoader(PNIDServer, debugRequest, null);
            deepLinkParams.put(DeepLinkParam.DataLoader, loader);
        }
        WrongOrgAlertProvider alertProvider = new WrongOrgAlertProvider(orgId);
        deepLinkParams.put(DeepLinkParam.AlertProvider, alertProvider);
        // The org ID goes into the params only when the "from" extra is "PushNotifications"; the
        // alert provider gets it in every case.
        if (from != null && from.equals("PushNotifications")) {
            deepLinkParams.put(DeepLinkParam.OrgId, orgId);
        }
        Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
        deepLinkOptions.add(DeepLinkOption.PreventSwitchOrgsOnLoginPage);
        deepLinkOptions.add(DeepLinkOption.RetrieveExtraDataFromServer);
        deepLinkOptions.add(DeepLinkOption.ShowAlertForMismatchedOrg);
        deepLinkOptions.add(DeepLinkOption.ExternalDeepLink);
        // No URL is passed; what the deep link needs comes in through the params and options.
        DeepLinkManager.executeDeepLinkUrlWithParamsAndOptions(this, null, deepLinkParams, deepLinkOptions);
        // An alert about another organization's notification keeps this screen up until it is closed.
        finishOnResume = !PendingDeepLink.getInstance().consumePending(true);
        // consumePending(true) above both reads and clears the flag. A second deep link for a WPR
        // runs only when the H2GPPAsynNotifications extra is true, and it passes the raw
        // customerID extra as the org ID.
        if (intent.getBooleanExtra("H2GPPAsynNotifications", false)) {
        	executeWprDeepLink(intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid"),
        			intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl"),
        			intent.getStringExtra("customerID"));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // While finishOnResume is true, finish is called on resume unless the activity is already
        // finishing.
        if (!isFinishing() && finishOnResume)
        {
            finish();
        }
    }

    @Override
    protected boolean shouldShowProgress()
    {
        return false;
    }

    @Override
    protected void setupTitle()
    {
    }

    /**
     * getRetainedState returns null and restoreRetainedState returns false, so nothing carries
     * over a recreation.
     */
    @Override
    protected Object getRetainedState()
    { return null;
    }

    @Override
    protected boolean restoreRetainedState(final Object networkWebServiceTaskResultObject)
    { return false;
    }

    @Override
    protected void restoreState(final Bundle bundle)
    {
    }

    @Override
    protected boolean needsRefresh()
    {
        return false;
    }

    @Override
    protected void setupViews()
    {
    }

    @Override
    protected void refreshData()
    {
        // Don't call through to the super.
    }

    /**
     * Executes a deep link from a WPR request with a given org id.
     */
    public void executeWprDeepLink(String wprId, String deepLinkUrl, String orgId) {
    	// Unlike onCreate, this passes the URL directly with only a WPR ID and an org ID, and adds
    	// no alert provider or options.
    	Map<DeepLinkParam, Object> deepLinkParams = new HashMap<DeepLinkParam, Object>();
		deepLinkParams.put(DeepLinkParam.WprId, wprId);
		deepLinkParams.put(DeepLinkParam.OrgId, orgId);
		DeepLinkManager.executeDeepLinkUrlWithParams(this, deepLinkUrl, deepLinkParams);
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {

    }
}
