package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The answer to a cancellation or a cancel request: a single "boolean" element.
 */
public class CancelAppointmentResponse implements XmlParsable {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Boolean.parseBoolean is true only for "true", in any case; empty or other text reads as
        // false, so an odd answer counts as failure.
        success = Boolean.parseBoolean(parser.nextText().trim());
    }
}
