/*
 * Reads one entry of a slot review's provider list from XML, handing its Provider and Department
 * children to their own classes to parse.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A provider who offers a reviewed slot, and the department where the visit would be.
 */
public class ProviderSlotEntry implements XmlParsable {
    /**
     * Stays null when the element has no Provider child.
     */
    private Provider provider;
    /**
     * Starts as an empty Department, so getDepartment never returns null.
     */
    private Department department = new Department();

    /**
     * May be null.
     */
    public Provider getProvider() {
        return provider;
    }

    public Department getDepartment() {
        return department;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            // Tags match in any case; a repeated child replaces the one read before, and other
            // tags are ignored here.
            if (tag.equalsIgnoreCase("Provider")) {
                provider = new Provider();
                provider.parse(parser, tag);
            } else if (tag.equalsIgnoreCase("Department")) {
                department = new Department();
                department.parse(parser, tag);
            }
        });
    }
}
