package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A reason that the organization offers for cancelling an appointment.
 */
public class CancelReason implements XmlParsable {
    /**
     * A missing tag leaves "". This is also how an unnamed "none" reason arrives.
     */
    private String id = "";
    private String name = "";

    /**
     * The id that a cancellation sends as its reason.
     */
    public String getId() {
        return id;
    }

    /**
     * The text shown to the user; the server may send a first reason with no name, meaning "none".
     */
    public String getName() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Tags are matched ignoring case and values trimmed. Other tags are ignored, and a
        // repeated tag keeps the last value.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("ID")) {
                id = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            }
        });
    }
}
