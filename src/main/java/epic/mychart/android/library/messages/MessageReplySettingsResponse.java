/*
 * Parses a reply-settings response from XML into attachment settings and a medical-advice header.
 * XmlParserUtil.readChildren visits each child of the start tag, and child names are matched
 * case-insensitively. Attachment settings are filled into the instance created by the constructor.
 * The header is taken as the element's text.
 */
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

    /**
     * These defaults remain when the reply omits either element, and attachmentSettings is never
     * reassigned, so its getter does not return null.
     */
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
        XmlParserUtil.readChildren(parser, startTag, tag -> {
            switch (StringUtil.toLowerCase(tag)) {
                case "attachmentsettings":
                    // The attachment settings parser reads up to the end of the element
                    // matched above.
                    attachmentSettings.parse(parser, "AttachmentSettings");
                    break;
                case "medicaladviceheader":
                    // nextText reads the element's text content and leaves the parser on that
                    // element's end tag.
                    medicalAdviceHeader = parser.nextText();
                    break;
            }
        });
    }
}
