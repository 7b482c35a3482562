package epic.mychart.android.library.sharedmodel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Where a list that loads a page at a time goes on for one organization: the key the server gave
 * for asking for the next page.
 */
public class IncrementalLoadingTracker implements XmlParsable {
    /**
     * An answer without a nextkey element leaves the key as "".
     */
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
        XmlParserUtil.readChildren(parser, elementName, name -> {
            if (name.equalsIgnoreCase("organizationid")) {
                // Unlike the other models, the values are kept exactly as read, without trimming.
                organizationId = parser.nextText();
            } else if (name.equalsIgnoreCase("nextkey")) {
                nextKey = parser.nextText();
            }
        });
    }
}
