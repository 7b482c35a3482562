package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Something read from the server's XML.
 */
public interface XmlParsable {
    /**
     * Reads this object's fields; the parser stands on the element's start tag, and reading ends at
     * its end tag.
     *
     * @param elementName the name of the element that holds the object
     */
    void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException;
}
