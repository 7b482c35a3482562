package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The answer to booking a slot: whether the appointment was made and its id, or whether the
 * booking timed out on the server.
 */
public class PostAppointmentResponse implements XmlParsable {
    private boolean success;
    private boolean timedOut;
    /**
     * Starts empty so getAppointmentId never returns null, even when the answer has no
     * AppointmentID element.
     */
    private String appointmentId = "";

    public boolean isSuccess() {
        return success;
    }

    /**
     * The new appointment's id; empty when none was made.
     */
    public String getAppointmentId() {
        return appointmentId;
    }

    public boolean didTimeout() {
        return timedOut;
    }

    /**
     * Reads the element, from its start tag or from the start of the document that holds it.
     */
    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Tag names match in any case, and other children get no handling here. Each flag stays
        // false unless its element says "true".
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Success")) {
                success = Boolean.parseBoolean(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("AppointmentID")) {
                appointmentId = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("TimedOut")) {
                timedOut = Boolean.parseBoolean(parser.nextText().trim());
            }
        });
    }
}
