/*
 * Builds a GetExtensibleLinkRequest XML body from a custom feature's link key, its name/value
 * parameters and the target organization. It sends that body as the getExtensibleLink request in
 * the 2013 service namespace and parses the answer into a GetExtensibleLinkResponse. Success and
 * failure both reach the caller through ExtensibleLinkListener, and an answer without an address
 * is reported as a failure.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.util.List;

/**
 * Fetches the address of an extensible link: a page that the organization adds to the portal
 * through an extension (2013 "getExtensibleLink").
 */
public final class ExtensibleLinkHelper {
    /**
     * Hears the link's address, or why there is none.
     */
    public interface ExtensibleLinkListener {
        /**
         * Receives only a parsed response whose URL is not blank.
         */
        void onGetExtensibleLink(GetExtensibleLinkResponse response);

        /**
         * Receives the request's own failure, or an error wrapping an IllegalStateException when
         * the answer could not be parsed or had no URL.
         */
        void onFailGetExtensibleLink(ServerError error);
    }

    /**
     * Cannot be instantiated; the class offers only the static request method.
     */
    private ExtensibleLinkHelper() {
    }

    /**
     * @param patient      whose record the link is for; null for the current patient
     * @param organization the organization that holds the page; null for the user's own
     * @return the running request, which may be cancelled
     */
    public static AsyncTask getExtensibleLink(Activity activity, PatientAccess patient, CustomFeature feature,
                                              List<ExtensibleLinkParameter> parameters, final ExtensibleLinkListener listener,
                                              OrganizationInfo organization) {
        StringBuilder body = new StringBuilder(XmlParserUtil.openRootTag("GetExtensibleLinkRequest", CustomAsyncTask.Namespace.MyChart_2013_Service))
                .append(XmlParserUtil.element("LinkKey", feature.getLinkKey()))
                .append(XmlParserUtil.openTag("Parameters"));
        // Adds one Parameter element per entry, in list order. An empty list still sends an empty
        // Parameters element.
        for (ExtensibleLinkParameter parameter : parameters) {
            body.append(XmlParserUtil.openTag("Parameter"))
                    .append(XmlParserUtil.element("Name", parameter.getName()))
                    .append(XmlParserUtil.element("Value", parameter.getValue()))
                    .append(XmlParserUtil.closeTag("Parameter"));
        }
        // With a null organization, IsExternal is false and OrganizationID is empty, which is how
        // the user's own organization is requested.
        body.append(XmlParserUtil.closeTag("Parameters"))
                .append(XmlParserUtil.element("IsExternal", Boolean.toString(organization != null && organization.isExternal())))
                .append(XmlParserUtil.element("OrganizationID", organization == null ? "" : organization.getOrganizationId()))
                .append(XmlParserUtil.closeTag("GetExtensibleLinkRequest"));

        CustomAsyncTask<String> task = new CustomAsyncTask<>(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String answer) {
                GetExtensibleLinkResponse response = XmlParserUtil.parse(answer, "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);
                // A missing response or a blank URL becomes a failure that names the link key, so
                // the success callback never gets a response without an address.
                if (response == null || StringUtils.isNullOrWhiteSpace(response.getUrl())) {
                    listener.onFailGetExtensibleLink(new ServerError(new IllegalStateException("no link for " + feature.getLinkKey())));
                } else {
                    listener.onGetExtensibleLink(response);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                listener.onFailGetExtensibleLink(error);
            }
        });
        // Set before executeRequest, so the request goes out under the same 2013 namespace as the
        // body's root tag.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        // With no patient given, the request runs for the session's local user index.
        task.executeRequest("getExtensibleLink", body.toString(), patient == null ? SessionStore.getLocalUserIndex() : patient.getPatientIndex());
        return task;
    }
}
