/*
 * Sends a video visit's streaming status to the server from a started, unbound service, so the
 * update can go out independently of the screen that asked for it. Each start reads its values
 * from intent extras, builds a request body through TelemedicineUtil and runs one background
 * request. The request's callback then stops the service for that start.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * This service sends the streaming status of a video visit to the server.
 */
public class StreamingStatusService extends Service {

    /**
     * Fires one SetStreamingStatus request built from intent extras; the result is ignored either
     * way, and the service stops once the request is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // Missing extras fall back to Bundle defaults: 0 for the status value, false for the
        // external flag and null for the strings.
        Bundle bundle = intent.getExtras();
        final int streamingStatusValue = bundle.getInt("streamingstatusvalue");
        final String vendorKey = bundle.getString("streamingstatusdat");
        final String videoVisitKey = bundle.getString("streamingstatusvideokey");
        final boolean isExternal = bundle.getBoolean("streamingstatusisexternal");
        final String openWebpageOrgId = bundle.getString("streamingstatusorgid");

        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResultCallback<String>() {
            @Override
            public void onSuccess(String object) {
                // stopSelf with this startId stops the service only if no later start has arrived,
                // so overlapping requests each get to finish before shutdown.
                stopSelf(startId);
            }

            @Override
            public void onFailure(ServerError error) throws Throwable {
                stopSelf(startId);
            }});
        // Runs silently in the background with no progress indicator, since the service has no
        // screen of its own.
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);

        // The status number is sent as its decimal text; for example 2 becomes "2".
        String startVisitRequestBody = TelemedicineUtil.buildStreamingStatusRequest(vendorKey, videoVisitKey, Integer.toString(streamingStatusValue), isExternal, openWebpageOrgId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.executeRequest("Telemedicine/SetStreamingStatus", startVisitRequestBody, SessionStore.getLocalUserIndex());
        }
        else {
            task.executeRequest("Telemedicine/SetStreamingStatus", startVisitRequestBody, SessionStore.getLocalUserIndex());
        }

        // If the process dies before stopSelf, the system restarts the service and hands back the
        // same intent, so the request is sent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
