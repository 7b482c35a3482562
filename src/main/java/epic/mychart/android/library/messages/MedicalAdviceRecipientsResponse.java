/*
 * Holds a parsed medical-advice recipients reply: a messaging-settings object and a header string.
 * The parse method lets XmlParserUtil.readChildren visit each child of the start tag and matches
 * child names case-insensitively. The settings element goes to the nested settings parser, and the
 * header is read as element text.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MedicalAdviceRecipientsResponse implements XmlParsable {
    private MessagingSettings settings;
    private String medicalAdviceHeader;

    /**
     * If the reply lacks either element, these defaults stay in place: an empty settings object
     * and an empty header.
     */
    public MedicalAdviceRecipientsResponse() {
        settings = new MessagingSettings();
        medicalAdviceHeader = "";
    }

    public MessagingSettings getSettings() {
        return settings;
    }

    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }

    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, startTag, tag -> {
            switch (StringUtil.toLowerCase(tag)) {
                case "settings":
                    // The nested parser fills the instance made in the constructor, so getSettings
                    // keeps returning that same object.
                    settings.parse(parser, "Settings");
                    break;
                case "medicaladviceheader":
                    medicalAdviceHeader = parser.nextText();
                    break;
            }
        });
    }
}
