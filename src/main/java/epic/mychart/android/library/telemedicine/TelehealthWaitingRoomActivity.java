/*
 * Runs the waiting room flow for a video visit. onCreate asks for the waiting-room web link and
 * for video initialisation in parallel. onStart begins polling provider status, and each poll
 * schedules the next one 3000 ms later on pollTimer until the provider is connected or a request
 * fails. Once the provider is connected, proceedToVideo shows a connecting overlay and joinTimer
 * waits another 3000 ms before starting the visit. The forceJoin flag, shared by these callbacks,
 * decides whether a successful init launches the visit or only reports the session start, and
 * visitLaunched decides whether teardown ends the server session.
 */
package epic.mychart.android.library.telemedicine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.ExtensibleLinkHelper;
import epic.mychart.android.library.springboard.ExtensibleLinkParameter;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TelehealthWaitingRoomActivity shows the waiting room for a video visit and periodically polls
 * the server to discover if the provider has joined, then proceeds with the video visit.
 *
 * The {@link Bundle} launching the activity must contain the parcelable
 * {@link Appointment} associated with the video visit.
 */
public class TelehealthWaitingRoomActivity extends TitledMyChartActivity {
    private Appointment appointment;
    /**
     * Once true it stays true. From then on, init success, onStart and a failed waiting-room link
     * all go straight to starting the visit instead of reporting or polling.
     */
    private boolean forceJoin = false;
    /**
     * Null until init succeeds. proceedToVideo clears it for in-app visits so that a fresh init
     * runs before joining.
     */
    private InitVideoResponse initVideoResponse;
    private CustomAsyncTask<String> initVideoTask;
    private Timer pollTimer;
    private Timer joinTimer;
    private CustomAsyncTask<String> providerStatusTask;

    /**
     * Set just before handing off to the visit screen or the external link, so that onDestroy
     * leaves the server session running.
     */
    private boolean visitLaunched = false;

    private AsyncTask extensibleLinkTask;

    public static Intent createIntent(Context context, Appointment appointment) {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        // The key must match the one onCreate reads back.
        intent.putExtra("appointment", appointment);
        // If this activity is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    private void proceedToVideo() {
        // Ends the session opened by the earlier init before the response that names it is dropped
        // below.
        cancelVideoSession();

        // Only in-app visits discard the old init. A pending init task is cancelled; otherwise the
        // cached response is cleared, so the requestVideoInit run by joinTimer fetches a new one.
        if (appointment.getExternalVisitLink().equals("")) {
            if(initVideoResponse == null) {
                if(initVideoTask != null) {
                    initVideoTask.cancel(true);
                } else {
                    initVideoResponse = null;
                }
            } else {
                initVideoResponse = null;
            }
        }
        // Set before the join timer fires, so the next init success calls startVideoVisit.
        forceJoin = true;

        showConnectingOverlay();
        scheduleVideoJoin();

        if (appointment.getExternalVisitLink().equals("")) {
            System.gc();
        }
    }

    /**
     * Requests to join video
     */
    private void requestVideoInit() {
        initVideoTask = TelemedicineUtil.initVideo(appointment, new TelemedicineUtil.InitVideoCallback() {

            @Override
            public void onSuccess(InitVideoResponse response) {
                initVideoResponse = response;
                // requestVideoInit runs with forceJoin false only from onCreate, so that first
                // init only reports the session start. Inits triggered by a join go straight to
                // the visit.
                if (forceJoin) {
                    startVideoVisit();
                }
                else {
                    reportVideoSessionStart();
                }
            }

            @Override
            public void onFailure(ServerError error) {
                handleServerError(error, true);
            }
        });
    }

    /**
     * Load the url for the wait room
     * @param url The url to load.
     */
    private void loadWaitRoomUrl(String url) {
        WebView webView = (WebView)this.findViewById(R.id.WP_WaitRoom_WebView);
        WebViewClient webv = new WebViewClient();
        // A plain WebViewClient keeps page navigation inside this WebView instead of passing links
        // to another app.
        webView.setWebViewClient(webv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    private void fetchExtensibleLink() {
        String extensionName = appointment.getWaitingRoomExtensionName();

        List<ExtensibleLinkParameter> extLinkExtensions = TelemedicineUtil.getExtensibleLinkParameters(appointment);

        // The task is kept so that cancelTasks can stop it if the activity is destroyed first.
        extensibleLinkTask = ExtensibleLinkHelper.getExtensibleLink(this,
                SessionStore.getCurrentPatientAccess(),
                CustomFeature.fromExtensionName(extensionName, false),
                extLinkExtensions,
                new ExtensibleLinkHelper.ExtensibleLinkListener() {
                    @Override
                    public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                        String linkValue = response.getUrl();

                        String updatedLinkValue = StringUtil.formatUrl(linkValue);

                        loadWaitRoomUrl(updatedLinkValue);
                    }

                    @Override
                    public void onFailGetExtensibleLink(ServerError error) {
                        // Try to auto join video; a pending init request starts it when it returns
                        forceJoin = true;
                        // Starts the visit now when an init response already exists, no init task
                        // was made, or the task has finished. startVideoVisit then either launches
                        // the visit or requests init itself.
                        if (initVideoResponse != null || initVideoTask == null || initVideoTask.getStatus() == AsyncTask.Status.FINISHED) {
                            startVideoVisit();
                        }
                    }
                },
                appointment.getOrganization());
    }

    /**
     * Cancel the video call notification.
     */
    private void cancelVideoNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(R.id.wp_VideoCallNotification);
        }
    }

    /**
     * Start the video visit.
     */
    private void startVideoVisit() {
        // Without a response this only requests init. The visit starts when that request returns,
        // provided forceJoin is set.
        if (initVideoResponse == null) {
            requestVideoInit();
        }
        else {
            visitLaunched = true;
            // For an external link, the session from init is ended before the link is opened.
            // Otherwise the response is passed to the in-app video screen.
            if (!appointment.getExternalVisitLink().equals("")) {
                cancelVideoSession();
                TelemedicineUtil.launchExternalVisit(appointment, appointment.getExternalVisitLink(), this);
            } else {
                Intent videoIntent = VidyoVisitActivity.makeIntent(this, appointment, initVideoResponse);
                startActivity(videoIntent);
            }
            // Finishing after the hand-off makes onDestroy take its finishing branch, where
            // visitLaunched keeps the session from being ended.
            finish();
        }
    }

    private void cancelTasks() {
        // Each reference is nulled after cancel, so later checks see no task in flight.
        if (initVideoTask != null) {
            initVideoTask.cancel(true);
            initVideoTask = null;
        }

        if (extensibleLinkTask != null) {
            extensibleLinkTask.cancel(true);
            extensibleLinkTask = null;
        }

        if (providerStatusTask != null) {
            providerStatusTask.cancel(true);
            providerStatusTask = null;
        }
    }

    private void cancelTimers() {
        if (pollTimer != null) {
            pollTimer.cancel();
            // A cancelled Timer cannot schedule again, so it is dropped and
            // schedulePollProviderStatus makes a new one.
            pollTimer.purge();
            pollTimer = null;
        }

        if(joinTimer != null) {
            joinTimer.cancel();
            joinTimer.purge();
            joinTimer = null;
        }
    }

    private void cancelVideoSession() {
        // There is nothing to end until init has returned a visit key. The null callback leaves
        // the result unhandled.
        if(initVideoResponse != null) {
            TelemedicineUtil.endVideoSession(appointment, initVideoResponse.getVideoVisitKey(), null);
        }
    }

    /**
     * Idle timeout dismisses the notification and cancels the video session.
     */
    private final WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
        @Override
        public void onIdleTimeout() {
            cancelVideoNotification();
            cancelVideoSession();
        }

        @Override
        public void onIdleTimeoutComplete() {
        }
    };

    /**
     * Poll for information about whether the provider has joined after 3000 ms.
     */
    private void schedulePollProviderStatus() {
        // The timer is reused across polls, and each poll schedules one one-shot task rather than
        // a repeating one.
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        TimerTask pollProviderTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread.
                pollProviderStatus();
            }
        };
        final long pollIntervalInMS = 3000L;
        pollTimer.schedule(pollProviderTask, pollIntervalInMS);
    }

    private void handleProviderStatus(GetProviderStatusResponse response) {
        boolean providerIsConnected = response.getProviderConnected();

        if (providerIsConnected) {
            proceedToVideo();
        }
        else {
            // The provider is not connected yet, so wait another 3000 ms and ask again.
            schedulePollProviderStatus();
        }
    }

    /**
     * Poll to find out whether provider is connected to the video call.
     */
    private void pollProviderStatus() {
        // The task is kept so that onStop and cancelTasks can cancel a poll in flight.
        providerStatusTask = TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusCallback() {
            @Override
            public void onFailure(ServerError error) {
                // A failed poll does not schedule another, so polling stops here.
                handleServerError(error, true);
            }

            @Override
            public void onSuccess(GetProviderStatusResponse response) {
                handleProviderStatus(response);
            }
        });
    }

    private void reportVideoSessionStart() {
        // The init response is needed for its visit key; without one nothing is reported.
        if(initVideoResponse == null) {
            return;

        }
        TelemedicineUtil.startVideoSession(appointment, initVideoResponse.getVideoVisitKey(), new TelemedicineUtil.VideoSessionCallback() {
            @Override
            public void onSuccess(String vendorKey) {
            }

            @Override
            public void onFailure(ServerError error) {
                handleServerError(error, true);
            }
        });
    }

    private void showConnectingOverlay() {
        FrameLayout overlay = (FrameLayout) findViewById(R.id.WP_WaitRoom_Overlay);
        overlay.setVisibility(View.VISIBLE);

        TextView overlayText = (TextView) findViewById(R.id.WP_WaitRoom_Overlay_Text);
        String text = getString(R.string.wp_appointment_wait_room_provider_connecting, appointment.getProvider().getName());
        overlayText.setText(text);
    }

    private void scheduleVideoJoin() {
        joinTimer = new Timer();
        TimerTask joinVideoTask = new TimerTask() {

            @Override
            public void run() {
                // In-app visits re-run init, and its success starts the visit because forceJoin is
                // set. External visits start directly.
                if (appointment.getExternalVisitLink().equals("")) {
                    requestVideoInit();
                } else {
                    startVideoVisit();
                }
            }
        };
        // A 3000 ms pause between the overlay appearing and the join attempt.
        final int joinProviderWait = 3000;
        joinTimer.schedule(joinVideoTask, joinProviderWait);
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_wait_room;
    }

    @Override
    protected boolean restoreRetainedState(Object retainedState) {
        return false;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onDataLoaded() {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }


    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the launching intent to carry the appointment under "appointment", as
        // createIntent puts it.
        appointment = getIntent().getExtras().getParcelable("appointment");

        AppMaintenance.addIdleTimeoutListener(idleTimeoutListener);

        // The link request and the init request run in parallel; their callbacks coordinate
        // through forceJoin and initVideoResponse.
        fetchExtensibleLink();
        requestVideoInit();
    }

    @Override
    protected void onDestroy() {
        // Timers and tasks are stopped on every destroy, not only when finishing, so no pending
        // callback keeps running for this instance.
        cancelTimers();
        cancelTasks();

        // Listener removal, notification cleanup and ending the session happen only when the
        // activity is really going away.
        if (isFinishing()) {
            AppMaintenance.removeIdleTimeoutListener(idleTimeoutListener);
            cancelVideoNotification();

            if (!visitLaunched) {
                cancelVideoSession();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen without finishing posts a notification so the user can come back;
        // onResume removes it.
        if (!isFinishing()) {
            NotificationUtil.showVideoCallNotification(this, appointment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        cancelVideoNotification();
    }

    @Override
    protected void onStart() {
        // After a join has begun, coming back to the screen resumes starting the visit instead of
        // polling again.
        if (forceJoin)
        {
            startVideoVisit();
        }
        else {
            pollProviderStatus();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Polling stops while the activity is not visible, and onStart starts it again. Unlike
        // cancelTasks, this keeps the task reference.
        cancelTimers();

        if (providerStatusTask != null) {
            providerStatusTask.cancel(true);
        }

        super.onStop();
    }
}
