package epic.mychart.android.library.utilities;

import android.util.Log;
import android.util.Xml;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ResultWrapper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

/**
 * Reads the server's XML: whole answers into objects, and the pieces that the objects' own
 * parse methods walk through. Element names are compared without case and without a namespace
 * prefix.
 */
public final class XmlParserUtil {
    private static final String TAG = "XmlParserUtil";

    private XmlParserUtil() {
    }

    /**
     * A parser over the text, before its first event.
     */
    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, names keep their prefix; getTagName strips it, so "ns:Item" and
        // "Item" match alike.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // Null is read as empty text.
        parser.setInput(new StringReader(xml == null ? "" : xml));
        return parser;
    }

    /**
     * Reads the first element named rootTag (or the document's root element when rootTag is null)
     * into a new object of the class; null when there is no such element or the XML can't be read.
     */
    public static <T> T parse(String xml, String rootTag, Class<T> type) {
        try {
            XmlPullParser parser = createParser(xml);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && (rootTag == null || rootTag.equalsIgnoreCase(getTagName(parser)))) {
                    // The class needs an accessible no-argument constructor and must implement
                    // XmlParsable; if either is missing, the catch below gives null.
                    T result = type.newInstance();
                    ((XmlParsable) result).parse(parser, getTagName(parser));
                    return result;
                }
            }
        } catch (XmlPullParserException | IOException | ReflectiveOperationException | RuntimeException e) {
            // Every failure, a runtime one included, is logged and ends in null, so callers check
            // for null instead of catching.
            Log.w(TAG, "could not read " + type.getSimpleName(), e);
        }
        return null;
    }

    /**
     * Reads each itemTag element until the end of the listTag element; the parser stands on the
     * list's start tag.
     */
    public static <T> ResultWrapper<T> parseList(XmlPullParser parser, String itemTag, String listTag, Class<T> type)
            throws XmlPullParserException, IOException {
        ResultWrapper<T> result = new ResultWrapper<>();
        // The loop ends at the first end tag named listTag, so an item must not hold an element of
        // that name.
        for (int event = parser.next(); isInsideElement(parser, event, listTag); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && itemTag.equalsIgnoreCase(getTagName(parser))) {
                try {
                    T item = type.newInstance();
                    ((XmlParsable) item).parse(parser, getTagName(parser));
                    result.getItems().add(item);
                } catch (ReflectiveOperationException e) {
                    // A missing constructor fails the whole list instead of skipping the item; a
                    // class that isn't XmlParsable fails with a ClassCastException.
                    throw new IllegalArgumentException(type + " can't be made", e);
                }
            }
        }
        return result;
    }

    /**
     * Reads the children of an element, by name.
     */
    public interface ChildReader {
        /**
         * Reads the child whose start tag the parser stands on (with nextText or the child's own
         * parse), or leaves it, whose content then comes by child after child.
         */
        void read(String tag) throws XmlPullParserException, IOException;
    }

    /**
     * Hands each element inside the element, whose start tag the parser stands on, to the reader,
     * until the element's end.
     */
    public static void readChildren(XmlPullParser parser, String element, ChildReader reader) throws XmlPullParserException, IOException {
        for (int event = parser.next(); isInsideElement(parser, event, element); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // If the reader does not read the child, the loop goes on into it, so the child's
                // inner elements come to the reader as well.
                reader.read(getTagName(parser));
            }
        }
    }

    /**
     * Whether the event is still inside the element: false at its end tag and at the document's
     * end.
     */
    public static boolean isInsideElement(XmlPullParser parser, int eventType, String element) {
        if (eventType == XmlPullParser.END_DOCUMENT) {
            // next keeps returning END_DOCUMENT, so a document that ends before the element's end
            // tag would otherwise loop forever.
            return false;
        }
        // A null element ends only at the document's end; names compare without case and after the
        // prefix is stripped.
        return !(eventType == XmlPullParser.END_TAG && element != null && element.equalsIgnoreCase(getTagName(parser)));
    }

    /**
     * The current element's name without a namespace prefix.
     */
    public static String getTagName(XmlPullParser parser) {
        String name = parser.getName();
        if (name == null) {
            // Text and document events have no name, and "" matches no tag.
            return "";
        }
        int colon = name.indexOf(':');
        // "ns:Item" gives "Item".
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Adds the text of each child of the element whose start tag the parser stands on, until the
     * element's end; returns the last event read.
     */
    public static int readStrings(XmlPullParser parser, int eventType, Collection<String> target, String element)
            throws XmlPullParserException, IOException {
        int event = parser.next();
        for (; isInsideElement(parser, event, element); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // nextText leaves the parser on the child's end tag and throws if the child holds
                // elements.
                target.add(parser.nextText());
            }
        }
        // This is the element's end tag, or END_DOCUMENT when the text ended first.
        return event;
    }

    /**
     * Puts each child of the element (each holding a keyTag and a valueTag element) into the map;
     * the parser stands on the element's start tag.
     */
    public static void readKeyValuePairs(String element, String keyTag, String valueTag, XmlPullParser parser, Map<String, String> target)
            throws XmlPullParserException, IOException {
        // Key and value may come in either order within a pair.
        String key = null;
        String value = null;
        for (int event = parser.next(); isInsideElement(parser, event, element); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = getTagName(parser);
                if (keyTag.equalsIgnoreCase(name)) {
                    key = parser.nextText();
                } else if (valueTag.equalsIgnoreCase(name)) {
                    value = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && key != null && value != null) {
                target.put(key, value);
                key = null;
                value = null;
            }
        }
    }

    /**
     * An element with its text escaped, for requests built as strings.
     */
    public static String element(String name, String value) {
        // A null value gives an empty element, "<Name></Name>".
        return openTag(name) + escape(value) + closeTag(name);
    }

    public static String openTag(String name) {
        // The name is written as given, without escaping.
        return "<" + name + ">";
    }

    public static String closeTag(String name) {
        return "</" + name + ">";
    }

    /**
     * The start tag of a request's root element, in the service's namespace.
     */
    public static String openRootTag(String name, CustomAsyncTask.Namespace namespace) {
        return "<" + name + " xmlns=\"" + namespace.getUri() + "\">";
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        // All five XML special characters are replaced, so the result fits both element text and
        // quoted attribute values: "a<b" becomes "a&lt;b".
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
