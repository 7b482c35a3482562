package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A department (clinic) of the organization: where a visit takes place and how to reach it.
 */
public class Department implements IParcelable {
    private String name = "";
    private String address = "";
    private String phoneNumber = "";

    public Department() {
    }

    protected Department(Parcel in) {
        name = in.readString();
        address = in.readString();
        phoneNumber = in.readString();
    }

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
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = XmlParserUtil.getTagName(parser);
            if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Address")) {
                List<String> lines = new ArrayList<>();
                XmlParserUtil.readStrings(parser, event, lines, tag);
                address = TextUtils.join("\n", lines);
            } else if (tag.equalsIgnoreCase("PhoneNumber")) {
                phoneNumber = parser.nextText().trim();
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
        dest.writeString(address);
        dest.writeString(phoneNumber);
    }

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };
}
