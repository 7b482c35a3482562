package epic.mychart.android.library.sharedmodel;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The answer of the services that fetch a detail from any organization, the user's own or an
 * outside one: the detail's own XML, carried as text.
 */
public class TestDetailResponse implements XmlParsable {
    /**
     * Stays "" when the answer has no DetailXml element.
     */
    private String detailXml = "";

    /**
     * The detail's XML, to be read with its own root element; empty when the answer had none.
     */
    public String getDetailXml() {
        return detailXml;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("DetailXml")) {
                // Kept untrimmed. nextText accepts text only, so the detail has to arrive escaped
                // or as CDATA; a child element inside DetailXml makes the parser throw.
                detailXml = parser.nextText();
            }
        });
    }
}
