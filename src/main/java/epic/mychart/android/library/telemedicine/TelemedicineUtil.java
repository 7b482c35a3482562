package epic.mychart.android.library.telemedicine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.ExtensibleLinkParameter;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The video-visit services (2013 "Telemedicine/..."): getting a visit ready, asking whether the
 * provider has joined, and telling the server where the patient's side of the visit stands.
 */
public final class TelemedicineUtil {
    /**
     * Hears the visit made ready for the patient to join.
     */
    public interface InitVideoCallback {
        void onSuccess(InitVideoResponse response);

        void onFailure(ServerError error);
    }

    /**
     * Hears whether the provider has joined.
     */
    public interface ProviderStatusCallback {
        void onFailure(ServerError error);

        void onSuccess(GetProviderStatusResponse response);
    }

    /**
     * Hears that the server took a new status of the patient's video session.
     */
    public interface VideoSessionCallback {
        /**
         * @param vendorKey the appointment's DAT, by which the vendor knows the visit
         */
        void onSuccess(String vendorKey);

        void onFailure(ServerError error);
    }

    private TelemedicineUtil() {
    }

    /**
     * The body of a "Telemedicine/SetStreamingStatus" request.
     *
     * @param vendorKey     the appointment's DAT, by which the vendor knows the visit
     * @param status        the value of a {@link VideoStreamStatus}
     * @param isExternal    whether the appointment is at another organization
     * @param orgId         that organization
     */
    public static String buildStreamingStatusRequest(String vendorKey, String videoVisitKey, String status, boolean isExternal, String orgId) {
        // Unlike the other requests this body carries the video visit key and the status; the
        // status is the enum's number as text, Ended giving "3".
        return XmlParserUtil.openRootTag("SetStreamingStatusRequest", CustomAsyncTask.Namespace.MyChart_2013_Service)
                + XmlParserUtil.element("Dat", vendorKey)
                + XmlParserUtil.element("VideoVisitKey", videoVisitKey)
                + XmlParserUtil.element("StreamingStatus", status)
                + XmlParserUtil.element("IsExternal", Boolean.toString(isExternal))
                + XmlParserUtil.element("OrganizationID", orgId)
                + XmlParserUtil.closeTag("SetStreamingStatusRequest");
    }

    /**
     * Asks the server to make the appointment's video visit ready; a visit the patient can't join
     * reaches the failure method with the server's reason.
     */
    public static CustomAsyncTask<String> initVideo(Appointment appointment, final InitVideoCallback callback) {
        // A successful call whose answer can't be parsed, or whose visit can't be joined, becomes
        // a failure, so onSuccess only ever gets a joinable visit.
        CustomAsyncTask<String> task = newTask(new ResultCallback<String>() {
            @Override
            public void onSuccess(String answer) {
                InitVideoResponse response = XmlParserUtil.parse(answer, "InitVideoResponse", InitVideoResponse.class);
                if (response != null && response.canJoin()) {
                    callback.onSuccess(response);
                } else {
                    // The reason puts the cannot-join reason first and the server's error after
                    // it, a space apart.
                    String reason = response == null ? "no answer" : response.getCannotJoinReason() + " " + response.getError();
                    callback.onFailure(new ServerError(new IllegalStateException("can't join the video visit: " + reason)));
                }
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onFailure(error);
            }
        });
        // The request goes out for the session's local user index, as every request in this class
        // does.
        task.executeRequest("Telemedicine/InitVideo", appointmentRequest("InitVideoRequest", appointment), SessionStore.getLocalUserIndex());
        return task;
    }

    /**
     * Asks whether the provider has joined the appointment's video visit.
     */
    public static CustomAsyncTask<String> getProviderStatus(Appointment appointment, final ProviderStatusCallback callback) {
        CustomAsyncTask<String> task = newTask(new ResultCallback<String>() {
            @Override
            public void onSuccess(String answer) {
                GetProviderStatusResponse response = XmlParserUtil.parse(answer, "GetProviderStatusResponse", GetProviderStatusResponse.class);
                // An answer that can't be parsed is a failure, so onSuccess never gets null.
                if (response == null) {
                    callback.onFailure(new ServerError(new IllegalStateException("no provider status")));
                } else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onFailure(error);
            }
        });
        task.executeRequest("Telemedicine/GetProviderStatus", appointmentRequest("GetProviderStatusRequest", appointment), SessionStore.getLocalUserIndex());
        return task;
    }

    /**
     * Tells the server that the patient waits in the visit's session.
     */
    public static void startVideoSession(Appointment appointment, String videoVisitKey, VideoSessionCallback callback) {
        setStreamingStatus(appointment, videoVisitKey, VideoStreamStatus.Waiting, callback);
    }

    /**
     * Tells the server that the patient has left the visit's session.
     *
     * @param callback null when the screen is going away: {@link StreamingStatusService} then sends
     *                 the status, even after the screen has closed
     */
    public static void endVideoSession(Appointment appointment, String videoVisitKey, VideoSessionCallback callback) {
        // With a callback the request runs here and reports back; without one the service below
        // sends it.
        if (callback != null) {
            setStreamingStatus(appointment, videoVisitKey, VideoStreamStatus.Ended, callback);
            return;
        }
        // The application context is used because the screen that asked may already be gone.
        Context context = MyChartManager.applicationContext;
        // The service gets every value setStreamingStatus would send: Ended's number, the
        // appointment's id as DAT, the video key, the outside flag and the organization's id.
        Intent intent = new Intent(context, StreamingStatusService.class)
                .putExtra("streamingstatusvalue", VideoStreamStatus.Ended.getValue())
                .putExtra("streamingstatusdat", appointment.getId())
                .putExtra("streamingstatusvideokey", videoVisitKey)
                .putExtra("streamingstatusisexternal", appointment.isExternal())
                .putExtra("streamingstatusorgid", appointment.getOrganization().getOrganizationId());
        context.startService(intent);
    }

    /**
     * Opens the link of a visit held by another vendor in the app that handles it.
     */
    public static void launchExternalVisit(Appointment appointment, String link, Activity activity) {
        // The link is formatted before it is parsed, and the visit type's display name goes along
        // as the title.
        AppLauncher.launchUri(activity, Uri.parse(StringUtil.formatUrl(link)), appointment.getVisitType().getDisplayName(activity),
                true, 0, CustomFeature.WPFeatureType.WEB);
    }

    /**
     * What the waiting-room page is told about the appointment.
     */
    public static List<ExtensibleLinkParameter> getExtensibleLinkParameters(Appointment appointment) {
        // The same three values the service requests send, with the outside flag as "true" or
        // "false".
        List<ExtensibleLinkParameter> parameters = new ArrayList<>();
        parameters.add(new ExtensibleLinkParameter("dat", appointment.getId()));
        parameters.add(new ExtensibleLinkParameter("isexternal", Boolean.toString(appointment.isExternal())));
        parameters.add(new ExtensibleLinkParameter("orgid", appointment.getOrganization().getOrganizationId()));
        return parameters;
    }

    private static void setStreamingStatus(final Appointment appointment, String videoVisitKey, VideoStreamStatus status,
                                           final VideoSessionCallback callback) {
        // The response is only checked for being parsable; nothing else in it is read.
        CustomAsyncTask<String> task = newTask(new ResultCallback<String>() {
            @Override
            public void onSuccess(String answer) {
                StreamingStatusResponse response = XmlParserUtil.parse(answer, "StreamingStatusResponse", StreamingStatusResponse.class);
                if (response == null) {
                    callback.onFailure(new ServerError(new IllegalStateException("no streaming status")));
                } else {
                    // The appointment's id is what onSuccess receives, matching the vendor key its
                    // callback expects.
                    callback.onSuccess(appointment.getId());
                }
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onFailure(error);
            }
        });
        task.executeRequest("Telemedicine/SetStreamingStatus", buildStreamingStatusRequest(appointment.getId(), videoVisitKey,
                Integer.toString(status.getValue()), appointment.isExternal(), appointment.getOrganization().getOrganizationId()),
                SessionStore.getLocalUserIndex());
    }

    /**
     * Every task uses the 2013 namespace, the same one each request body declares on its root tag;
     * changing one means changing both.
     */
    private static CustomAsyncTask<String> newTask(ResultCallback<String> callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        return task;
    }

    /**
     * The body InitVideo and GetProviderStatus share; only the root tag differs, as
     * "InitVideoRequest" or "GetProviderStatusRequest".
     */
    private static String appointmentRequest(String root, Appointment appointment) {
        return XmlParserUtil.openRootTag(root, CustomAsyncTask.Namespace.MyChart_2013_Service)
                + XmlParserUtil.element("Dat", appointment.getId())
                + XmlParserUtil.element("IsExternal", Boolean.toString(appointment.isExternal()))
                + XmlParserUtil.element("OrganizationID", appointment.getOrganization().getOrganizationId())
                + XmlParserUtil.closeTag(root);
    }
}
