/*
 * Parses a department's name, address and phone number from its XML element.
 */
package epic.mychart.android.library.sharedmodel;

import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A department (clinic) of the organization: where a visit takes place and how to reach it.
 */
public class Department implements XmlParsable, Serializable {
    /**
     * Each field starts empty, so a missing child leaves an empty string, never null.
     */
    private String name = "";
    private String address = "";
    private String phoneNumber = "";

    public String getName() {
        return name;
    }

    /**
     * The street address, its lines joined by line breaks; empty when unknown.
     */
    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            // Tags match in any case; the name and phone number are trimmed.
            if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Address")) {
                // The Address element holds one string per line, joined with line breaks; e.g.
                // lines "100 Main St" and "Suite 2" become "100 Main St\nSuite 2".
                List<String> lines = new ArrayList<>();
                XmlParserUtil.readStrings(parser, XmlPullParser.START_TAG, lines, tag);
                address = TextUtils.join("\n", lines);
            } else if (tag.equalsIgnoreCase("PhoneNumber")) {
                phoneNumber = parser.nextText().trim();
            }
        });
    }
}
