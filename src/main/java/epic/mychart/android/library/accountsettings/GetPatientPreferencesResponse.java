/*
 * Fills two maps from the children of the given element through XmlParserUtil.readChildren, and
 * both maps keep the order the document gives. Email and MobilePhone texts go into contacts, and
 * each Name followed by an Enabled becomes one preference entry.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The patient's contact preferences: how the server reaches them (Email, MobilePhone) and which
 * kinds of notification they want, by name.
 */
public class GetPatientPreferencesResponse implements XmlParsable {
    static final String EMAIL = "Email";
    static final String MOBILE_PHONE = "MobilePhone";

    private final LinkedHashMap<String, Boolean> preferences = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> contacts = new LinkedHashMap<>();

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, new XmlParserUtil.ChildReader() {
            // Holds the most recent Name, so the Enabled after it is paired with it; an Enabled
            // before any Name is skipped.
            private String name;

            @Override
            public void read(String tag) throws XmlPullParserException, IOException {
                if (tag.equalsIgnoreCase(EMAIL) || tag.equalsIgnoreCase(MOBILE_PHONE)) {
                    // Tags are matched without regard to case but stored as the document spells
                    // them.
                    contacts.put(tag, parser.nextText());
                } else if (tag.equalsIgnoreCase("Name")) {
                    name = parser.nextText();
                } else if (tag.equalsIgnoreCase("Enabled") && name != null) {
                    // parseBoolean gives true only for "true" in any case, and false for anything
                    // else. A repeated name overwrites its value but keeps its first position.
                    preferences.put(name, Boolean.parseBoolean(parser.nextText()));
                }
            }
        });
    }

    /**
     * Each kind of notification and whether the patient wants it.
     */
    public LinkedHashMap<String, Boolean> getPreferences() {
        return preferences;
    }

    public LinkedHashMap<String, String> getContacts() {
        return contacts;
    }
}
