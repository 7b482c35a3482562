/*
 * Builds the request that asks what cancelling an appointment involves, and reads the answer.
 * buildRequest writes the appointment and its organization into an XML body. parse then fills the
 * two flags and the two lists from the response's child elements, matching their names without
 * regard to case. Until parse sees a tag, its flag stays false and its list stays null.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * What cancelling an appointment directly involves: the other appointments that are cancelled with
 * it, the reasons to choose from, and whether a reason is required and a comment allowed.
 */
public class LinkedAppointments implements XmlParsable {
    /**
     * Stays false unless the response holds the text "true" in any case; "yes" or "1" also give
     * false.
     */
    private boolean commentAllowed;
    private boolean reasonRequired;
    private ResultWrapper<CancelReason> cancelReasons;
    private ResultWrapper<Appointment> relatedAppointments;

    /**
     * The body of the 2018 "linkedAppointments" request, which reaches the appointment at any
     * organization.
     */
    public static String buildRequest(String appointmentId, OrganizationInfo organization) throws IOException {
        XmlRequestBuilder xml = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2018_Service);
        xml.startDocument();
        xml.startElement("GetLinkedAppointmentsRequest");
        xml.addElement("AppointmentID", appointmentId);
        // With no organization the id is sent empty: buildRequest("123", null) gives an empty
        // OrganizationID and IsExternal "false".
        xml.addElement("OrganizationID", organization == null ? "" : organization.getOrganizationId());
        // Only a non-null, external organization makes this true.
        xml.addElement("IsExternal", Boolean.toString(organization != null && organization.isExternal()));
        xml.endElement("GetLinkedAppointmentsRequest");
        xml.endDocument();
        return xml.toString();
    }

    public boolean isCommentAllowed() {
        return commentAllowed;
    }

    public boolean isReasonRequired() {
        return reasonRequired;
    }

    /**
     * Null when the server sent no reasons.
     */
    public ResultWrapper<CancelReason> getCancelReasons() {
        return cancelReasons;
    }

    /**
     * Null when the server sent no related appointments.
     */
    public ResultWrapper<Appointment> getRelatedAppointments() {
        return relatedAppointments;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("CommentAllowed")) {
                commentAllowed = Boolean.parseBoolean(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("ReasonRequired")) {
                reasonRequired = Boolean.parseBoolean(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("CancelReasons")) {
                // Each list element replaces the wrapper wholesale, so a repeated CancelReasons
                // element keeps only the last one's reasons.
                cancelReasons = XmlParserUtil.parseList(parser, "CancelReason", tag, CancelReason.class);
            } else if (tag.equalsIgnoreCase("RelatedAppointments")) {
                // Each Appointment here goes through Appointment's own parsing, which includes its
                // GroupedAppointments.
                relatedAppointments = XmlParserUtil.parseList(parser, "Appointment", tag, Appointment.class);
            }
        });
    }
}
