package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ServerSettings;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A provider (doctor, nurse, ...) that a patient sees, with the address of the provider's photo.
 */
public class Provider implements IParcelable, ICacheableImageDataSource {
    private String name = "";
    private String photoUrl = "";

    public Provider() {
    }

    protected Provider(Parcel in) {
        name = in.readString();
        photoUrl = in.readString();
    }

    public String getName() {
        return name;
    }

    /**
     * The photo's address on the server in use; null when the provider has no photo.
     */
    @Override
    public String getImageURL() {
        return StringUtils.isNullOrWhiteSpace(photoUrl) ? null : ServerSettings.formatUrl(photoUrl);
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
            } else if (tag.equalsIgnoreCase("PhotoUrl")) {
                photoUrl = parser.nextText().trim();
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
        dest.writeString(photoUrl);
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
