/*
 * Holds a code and a message read from a service's XML reply and passed between screens as a
 * Parcelable. parse fills the fields from Code and Message children, and the Parcel constructor
 * reads the fields back in the order writeToParcel writes them.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An error that a video-visit service reports: a code and the server's message.
 */
public class VideoError implements IParcelable {
    /**
     * Empty defaults keep toString free of null text: a reply with only Code 42 gives "42: ".
     */
    private String code = "";
    private String message = "";

    public VideoError() {
    }

    /**
     * Reads code then message, the order writeToParcel writes.
     */
    protected VideoError(Parcel in) {
        code = in.readString();
        message = in.readString();
    }

    /**
     * The code and the message, for logs and failures.
     */
    @Override
    public String toString() {
        return code + ": " + message;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Tag names match regardless of case, other children are skipped, and a repeated Code or
        // Message replaces the earlier value.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Code")) {
                code = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Message")) {
                message = parser.nextText().trim();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(message);
    }

    /**
     * Android uses this to rebuild a VideoError from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<VideoError> CREATOR = new Parcelable.Creator<VideoError>() {
        @Override
        public VideoError createFromParcel(Parcel in) {
            return new VideoError(in);
        }

        @Override
        public VideoError[] newArray(int size) {
            return new VideoError[size];
        }
    };
}
