package epic.mychart.android.library.alerts.models;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Something the organization wants the user to see or do, such as a bill to pay.
 */
public class Alert implements XmlParsable {
    /**
     * A tag that is missing leaves "" for the texts and -1 for securityPoint.
     */
    private String type = "";
    private String message = "";
    private int securityPoint = -1;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The index of the patient whose security points decide who may act on the alert.
     */
    public int getSecurityPoint() {
        return securityPoint;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            // Only start tags are read. Text and end tags between the children are skipped.
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Tag names are lowercased first, so "PatientIndex" and "patientindex" both match.
            // Other tags are ignored.
            switch (StringUtil.toLowerCase(XmlParserUtil.getTagName(parser))) {
                case "type":
                    type = parser.nextText();
                    break;
                case "message":
                    message = parser.nextText();
                    break;
                case "patientindex":
                    // The text is trimmed first, so " 3 " gives 3. Text that is not a number
                    // throws NumberFormatException and ends the parse.
                    securityPoint = Integer.parseInt(parser.nextText().trim());
                    break;
            }
        }
    }
}
