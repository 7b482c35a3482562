/*
 * Holds a video vendor's name and host, read from a service's XML reply and passed between screens
 * as a Parcelable. parse fills the fields from Name and Host children, isValid checks that both
 * are present, and the Parcel constructor reads them in the order writeToParcel writes them.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The company whose service carries a video visit, and where the visit is held there.
 */
public class VideoVendor implements IParcelable {
    /**
     * Empty defaults mean isValid is false until both Name and Host have been parsed.
     */
    private String name = "";
    private String host = "";

    public VideoVendor() {
    }

    /**
     * Reads name then host, the order writeToParcel writes.
     */
    protected VideoVendor(Parcel in) {
        name = in.readString();
        host = in.readString();
    }

    /**
     * True when the server named the vendor and its host, which a visit needs.
     */
    public boolean isValid() {
        // Whitespace counts as missing: name A with host made of only spaces gives false, as would
        // a value that came from a Parcel untrimmed.
        return !StringUtils.isNullOrWhiteSpace(name) && !StringUtils.isNullOrWhiteSpace(host);
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Tag names match regardless of case, values are trimmed, other children are skipped, and
        // a repeated tag overwrites the earlier value.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Host")) {
                host = parser.nextText().trim();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(host);
    }

    /**
     * Android uses this to rebuild a VideoVendor from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<VideoVendor> CREATOR = new Parcelable.Creator<VideoVendor>() {
        @Override
        public VideoVendor createFromParcel(Parcel in) {
            return new VideoVendor(in);
        }

        @Override
        public VideoVendor[] newArray(int size) {
            return new VideoVendor[size];
        }
    };
}
