package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * One choice of a list the server gives, such as a message subject: its id and its name.
 */
public class Category implements XmlParsable, Parcelable {
    private String id = "";
    private String name = "";

    public Category() {
    }

    protected Category(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, as a list of choices shows it.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, child -> {
            if (child.equalsIgnoreCase("id")) {
                id = parser.nextText();
            } else if (child.equalsIgnoreCase("name")) {
                name = parser.nextText();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
