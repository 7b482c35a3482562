package com.brivitra.patientengagement.authentication.login.models;

import android.graphics.Color;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An organization's login configuration file: the colors, labels and images of its login screen,
 * one element each below the root, such as {@code <PrimaryColor>#1E5AA8</PrimaryColor>}.
 */
public class LoginConfigurationFile {
    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads the file from its root element, where the parser stands, to that element's end.
     */
    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws unless the parser stands on a start tag. The root's depth is kept so that only
        // its direct children are read and the loop stops at the root's own end tag.
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT && !(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // Only direct children of the root are read, and deeper elements are passed over.
            // nextText throws if a child holds elements rather than only text. A repeated name
            // keeps its last value.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                values.put(parser.getName(), parser.nextText().trim());
            }
        }
    }

    /**
     * The text of the element, or null when the file has none.
     */
    public String getText(String name) {
        String value = values.get(name);
        return StringUtils.isNullOrEmpty(value) ? null : value;
    }

    /**
     * The color of the element ("#RRGGBB" or "#AARRGGBB"), or null when it has none that is valid.
     */
    public Integer getColor(String name) {
        String value = getText(name);
        if (value == null) {
            return null;
        }
        try {
            // Adds a missing '#', so "1E5AA8" reads as "#1E5AA8". A value that parseColor rejects
            // gives null rather than throwing.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
