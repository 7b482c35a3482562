package epic.mychart.android.library.sharedmodel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Where a list that loads a page at a time goes on for one organization: the key the server gave
 * for asking for the next page.
 */
public class IncrementalLoadingTracker implements XmlParsable {
    private String organizationId = "";
    private String nextKey = "";

    public String getOrganizationId() {
        return organizationId;
    }

    public String getNextKey() {
        return nextKey;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringUtil.toLowerCase(XmlParserUtil.getTagName(parser));
                if (tag.equals("organizationid")) {
                    organizationId = parser.nextText();
                } else if (tag.equals("nextkey")) {
                    nextKey = parser.nextText();
                }
            }
        }
    }
}
