package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageReplySettingsResponse implements XmlParsable {
    private AttachmentSettings attachmentSettings;
    private String medicalAdviceHeader;

    public MessageReplySettingsResponse() {
        attachmentSettings = new AttachmentSettings();
        medicalAdviceHeader = "";
    }

    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }

    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        // Same read loop as the other responses: step past the start tag, then scan child elements
        // until the parser leaves startTag.
        int eventType = parser.next();

        while (XmlParserUtil.isInsideElement(parser, eventType, startTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "attachmentsettings":
                        // The attachment settings parser reads up to the end of the element
                        // matched above.
                        attachmentSettings.parse(parser, "AttachmentSettings");
                        break;
                    case "medicaladviceheader":
                        // Left as "" when the response has no header element.
                        medicalAdviceHeader = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
    }
}
