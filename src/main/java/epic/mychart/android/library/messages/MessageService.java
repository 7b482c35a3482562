package epic.mychart.android.library.messages;

import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

/**
 * The server's messaging services that more than one screen may use.
 */
public final class MessageService {
    /**
     * Hears the viewers of a new message, on the main thread.
     */
    public interface ViewersCallback {
        void onFailure(ServerError error);

        void onSuccess(GetMessageViewersResponse result);
    }

    private MessageService() {
    }

    /**
     * Loads who can read a new message of the current patient's record.
     *
     * @param viewerMessageType the server's code of the message type ("24" customer service), or
     *                          empty for medical advice
     * @param organization      the organization the message goes to
     */
    public static void getMessageViewers(String viewerMessageType, ViewersCallback callback, OrganizationInfo organization) {
        // A response that can't be parsed as GetMessageViewersResponse becomes a failure, so
        // onSuccess never receives null.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                GetMessageViewersResponse response = XmlParserUtil.parse(result, "GetMessageViewersResponse", GetMessageViewersResponse.class);
                if (response == null) {
                    callback.onFailure(new ServerError(new IllegalStateException("no viewers in the answer")));
                } else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onFailure(error);
            }
        });
        // Any exception while building or sending the request goes to onFailure instead of
        // reaching the caller. That call happens at once, on the calling thread.
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            builder.startDocument();
            builder.startElement("GetMessageViewersRequest");
            builder.addElement("MessageType", viewerMessageType);
            // A null organization sends IsExternal "false" and an empty OrgID.
            builder.addElement("IsExternal", String.valueOf(organization != null && organization.isExternal()));
            builder.addElement("OrgID", organization == null ? "" : organization.getOrganizationId());
            builder.endElement("GetMessageViewersRequest");
            builder.endDocument();
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            // The request runs for the current local user.
            task.executeRequest("getMessageViewers", builder.toString(), SessionStore.getLocalUserIndex());
        } catch (Exception e) {
            callback.onFailure(new ServerError(e));
        }
    }
}
