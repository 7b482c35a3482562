package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Someone who can read the messages of the patient's record, such as a proxy; known by their
 * account id (WPR). Two viewers with the same id are the same.
 */
public class MessageViewer implements XmlParsable, Parcelable {
    private String wpr = "";
    private String name = "";

    public MessageViewer() {
    }

    protected MessageViewer(Parcel in) {
        wpr = in.readString();
        name = in.readString();
    }

    public String getWpr() {
        return wpr;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MessageViewer && wpr.equals(((MessageViewer) other).wpr);
    }

    @Override
    public int hashCode() {
        return wpr.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringUtil.toLowerCase(XmlParserUtil.getTagName(parser));
                if (tag.equals("wpr")) {
                    wpr = parser.nextText();
                } else if (tag.equals("name")) {
                    name = parser.nextText();
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wpr);
        dest.writeString(name);
    }

    public static final Creator<MessageViewer> CREATOR = new Creator<MessageViewer>() {
        @Override
        public MessageViewer createFromParcel(Parcel in) {
            return new MessageViewer(in);
        }

        @Override
        public MessageViewer[] newArray(int size) {
            return new MessageViewer[size];
        }
    };
}
