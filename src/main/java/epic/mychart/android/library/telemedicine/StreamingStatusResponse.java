/*
 * Reads the server's reply to a streaming-status update: the stream status value and an optional
 * error block. parse keeps only the StreamingStatus and error children and skips other tags.
 * streamingStatus starts as Undefined, and error is a fresh VideoError owned for the object's
 * lifetime. Parcelling writes the status as its int and then the error, and the Parcel constructor
 * reads them back in that order.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StreamingStatusResponse implements IParcelable {
    private VideoStreamStatus streamingStatus;
    private final VideoError error;

    public StreamingStatusResponse() {
        streamingStatus = VideoStreamStatus.Undefined;
        error = new VideoError();
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        // Tag matching ignores case. The loop ends when XmlParserUtil reports that the enclosing
        // element has closed.
        while (XmlParserUtil.isInsideElement(parser, eventType, namespace))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlParserUtil.getTagName(parser);

                if (tagName.equalsIgnoreCase("StreamingStatus")) {
                    setStreamingStatus(VideoStreamStatus.getEnum(parser.nextText()));
                }
                else if (tagName.equalsIgnoreCase("error")) {
                    error.parse(parser, tagName);
                }
            }

            eventType = parser.next();
        }
    }

    public void setStreamingStatus(VideoStreamStatus streamingStatus) {
        this.streamingStatus = streamingStatus;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay paired with the Parcel constructor: the int status first, then the error
        // parcelable.
        out.writeInt(streamingStatus.getValue());
        out.writeParcelable(error, flags);
    }

    public static final Parcelable.Creator<StreamingStatusResponse> CREATOR
            = new Parcelable.Creator<StreamingStatusResponse>() {
        @Override
        public StreamingStatusResponse createFromParcel(Parcel parcel) {
            return new StreamingStatusResponse(parcel);
        }

        @Override
        public StreamingStatusResponse[] newArray(int size) {
            return new StreamingStatusResponse[size];
        }
    };

    public StreamingStatusResponse(Parcel in) {
        streamingStatus = VideoStreamStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
    }
}
