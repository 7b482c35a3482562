/*
 * Reads a provider-connected flag from a server XML reply and carries it between Android
 * components as a Parcelable. parse walks the children of the current element and keeps only
 * IsProviderConnected, so the flag stays false when that tag is absent. writeToParcel and the
 * Parcel constructor must agree on the same single one-element boolean array.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetProviderStatusResponse implements IParcelable {
    private boolean providerConnected;

    public GetProviderStatusResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {

        int eventType = parser.next();

        // Loops until XmlParserUtil reports that the enclosing element has ended. Tags other than
        // IsProviderConnected are passed over, and the name match ignores case.
        while (XmlParserUtil.isInsideElement(parser, eventType, namespace)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlParserUtil.getTagName(parser);

                if (tagName.equalsIgnoreCase("IsProviderConnected")) {
                    // Boolean.parseBoolean yields true only for the text "true" in any case, so
                    // "1", "yes" or empty text all leave the flag false.
                    setProviderConnected(Boolean.parseBoolean(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    public boolean getProviderConnected() {
        return providerConnected;
    }

    public void setProviderConnected(boolean providerConnected) {
        this.providerConnected = providerConnected;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        boolean[] boolArray = new boolean[1];
        boolArray[0] = providerConnected;
        out.writeBooleanArray(boolArray);
    }

    public static final Parcelable.Creator<GetProviderStatusResponse> CREATOR
            = new Parcelable.Creator<GetProviderStatusResponse>() {
        @Override
        public GetProviderStatusResponse createFromParcel(Parcel parcel) {
            return new GetProviderStatusResponse(parcel);
        }

        @Override
        public GetProviderStatusResponse[] newArray(int size) {
            return new GetProviderStatusResponse[size];
        }
    };

    public GetProviderStatusResponse(Parcel in) {
        // Reads back the one-element array that writeToParcel wrote, so the array length here must
        // match the written one.
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        providerConnected = boolArray[0];
    }
}
