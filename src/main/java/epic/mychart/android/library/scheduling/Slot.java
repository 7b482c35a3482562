/*
 * Holds one open slot as four strings read from the server's XML. It writes them back as a Slot
 * element for a request and travels between screens as a Parcelable.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An open time in a provider's schedule, as the server offered it; it goes back to the server, as
 * it came, to be reviewed and booked.
 */
public class Slot implements IParcelable {
    /**
     * Each field starts as an empty string, so a child missing from the XML leaves an empty
     * string, not null.
     */
    private String date = "";
    private String providerId = "";
    private String departmentId = "";
    private String visitTypeId = "";

    public Slot() {
    }

    /**
     * Reads in the same order writeToParcel writes (date, provider, department, visit type);
     * changing one order without the other mixes up the fields.
     */
    protected Slot(Parcel in) {
        date = in.readString();
        providerId = in.readString();
        departmentId = in.readString();
        visitTypeId = in.readString();
    }

    /**
     * Adds the slot's element to a request.
     */
    public void appendXml(StringBuilder builder) {
        // Uses the same element names that parse reads, so a parsed slot is sent back with the
        // values it came with, trimmed.
        builder.append(XmlParserUtil.openTag("Slot"))
                .append(XmlParserUtil.element("Date", date))
                .append(XmlParserUtil.element("ProviderID", providerId))
                .append(XmlParserUtil.element("DepartmentID", departmentId))
                .append(XmlParserUtil.element("VisitTypeID", visitTypeId))
                .append(XmlParserUtil.closeTag("Slot"));
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Names match in any case; each value is trimmed, and a repeated child replaces the
        // earlier value.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Date")) {
                date = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("ProviderID")) {
                providerId = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("DepartmentID")) {
                departmentId = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("VisitTypeID")) {
                visitTypeId = parser.nextText().trim();
            }
        });
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(providerId);
        dest.writeString(departmentId);
        dest.writeString(visitTypeId);
    }

    /**
     * Parcelable needs this to rebuild slots; it goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
}
