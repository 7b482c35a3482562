package epic.mychart.android.library.sharedmodel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * A shared-model reply: the XML of the record's item (a test result's details, an appointment's
 * linked appointments) carried as text in its DetailXml element.
 */
public class TestDetailResponse implements XmlParsable {
    private String detailXml = "";

    /**
     * The item's XML; empty when the organization could not supply it.
     */
    public String getDetailXml() {
        return detailXml;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "DetailXml".equalsIgnoreCase(XmlParserUtil.getTagName(parser))) {
                detailXml = parser.nextText();
            }
        }
    }
}
