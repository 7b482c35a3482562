/*
 * Reads the server's plain acknowledgement reply: a numeric status where only 1 means OK, plus an
 * optional error element parsed into a VideoError that the object owns from construction. The
 * status stays Undefined unless a status tag with the text "1" is found. writeToParcel emits the
 * status int and then the error, and the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OkResponse implements IParcelable {
    public enum Status
    {
        Undefined(-1),
        OK(1);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Non-numeric status text falls back to Undefined instead of throwing.
         */
        public static Status getEnum(String value) {
            try {
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException ex) {
                return Undefined;
            }
        }
        public static Status getEnum(int value)
        {
            // Any code other than 1, including 0 and -1, maps to Undefined.
            switch (value) {
                case 1: return OK;
                default: return Undefined;
            }
        }
    }

    private final VideoError error;

    private Status status = Status.Undefined;

    public OkResponse() {
        error = new VideoError();
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException,
                                                                        IOException
    {
        int eventType = parser.next();

        // Tag names are compared ignoring case, so both "status" and "Status" set the status.
        // Other child tags are skipped.
        while (XmlParserUtil.isInsideElement(parser, eventType, namespace))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlParserUtil.getTagName(parser);

                if (tagName.equalsIgnoreCase("status")) {
                    setStatus(Status.getEnum(parser.nextText()));
                }
                else if (tagName.equalsIgnoreCase("error")) {
                    error.parse(parser, tagName);
                }
            }

            eventType = parser.next();
        }
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The status goes out as its int so the reader can map it back through getEnum. This order
        // must match the Parcel constructor.
        out.writeInt(status.getValue());
        out.writeParcelable(error, flags);
    }

    public static final Parcelable.Creator<OkResponse> CREATOR
            = new Parcelable.Creator<OkResponse>() {
        @Override
        public OkResponse createFromParcel(Parcel parcel) {
            return new OkResponse(parcel);
        }

        @Override
        public OkResponse[] newArray(int size) {
            return new OkResponse[size];
        }
    };

    public OkResponse(Parcel in) {
        status = Status.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
    }
}
