package epic.mychart.android.library.sharedmodel;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;

/**
 * The kind of a visit ("Office Visit", "Video Visit"), as the organization names it.
 */
public class VisitType implements XmlParsable, Serializable {
    /**
     * Stays "" when the answer has no Name element.
     */
    private String name = "";

    public String getName() {
        return name;
    }

    /**
     * The name, or a generic one when the organization gave none.
     */
    public String getDisplayName(Context context) {
        // A null or whitespace-only name gives the default text from the app's resources.
        return StringUtils.isNullOrWhiteSpace(name) ? context.getString(R.string.wp_appointment_default_visit_type) : name;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            }
        });
    }
}
