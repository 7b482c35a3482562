package epic.mychart.android.library.sharedmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The kind of a visit ("Office Visit", "Video Visit"), as the organization names it.
 */
public class VisitType implements IParcelable {
    private String name = "";

    public VisitType() {
    }

    protected VisitType(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    /**
     * The name, or a generic one when the organization gave none.
     */
    public String getDisplayName(Context context) {
        return StringUtils.isNullOrWhiteSpace(name) ? context.getString(R.string.wp_appointment_default_visit_type) : name;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && XmlParserUtil.getTagName(parser).equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
}
