/*
 * Holds the server's answer to a request to start a video visit: status, streaming status, vendor
 * and error details, the visit key, and whether the user may join and why not. parse fills these
 * fields from child tags, matched by name ignoring case and in any order; vendor and error parse
 * their own sub-elements in place. canJoin combines status, vendor validity and key into a single
 * yes or no. writeToParcel and the Parcel constructor write and read the same seven fields in the
 * same order, turning each enum into its int value and back.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InitVideoResponse implements IParcelable {

    // The possible reasons why a user cannot join a video visit.
    public enum TelemedicineCannotJoinReason
    {
        //The user is able to join a video visit.
        NONE(0),
        OUTSIDE_WINDOW (1),
        //The check in for the appointment associated with the video visit has not been completed.
        ECHECK_IN_INCOMPLETE(2),
        //The video visit conference has reached its participant limit.
        CONFERENCE_FULL(3),
        //The user has custom deny entries on their security point.
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        //A deny joining video visit rule has fired.
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5),
        // Undefined
        UNDEFINED(-1);

        private int value;

        TelemedicineCannotJoinReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Parses the text as a decimal integer, then matches it by value. For example "3" gives
         * CONFERENCE_FULL, and text that is not a number, such as "abc", gives UNDEFINED.
         */
        public static TelemedicineCannotJoinReason getEnum(String value) {
            try {
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException ex) {
                return UNDEFINED;
            }
        }

        public static TelemedicineCannotJoinReason getEnum(int value)
        {
            // Searches all constants in turn. An int that matches none, such as 7, falls through
            // to UNDEFINED, and -1 also reaches UNDEFINED through its own value.
            for(TelemedicineCannotJoinReason reason : values())
            {
                if(reason.value == value)
                    return reason;
            }
            return UNDEFINED;
        }
    }

    public enum Status
    {
        Undefined(-1),
        Unsuccessful(0),
        Successful(1);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Takes the same text-to-int route as TelemedicineCannotJoinReason, so non-numeric text
         * gives Undefined.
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
            // Only 0 and 1 are known codes. -1 and every other int map to Undefined, so a round
            // trip through getValue keeps each constant.
            switch (value) {
                case 0: return Unsuccessful;
                case 1: return Successful;
                default: return Undefined;
            }
        }
    }

    /**
     * vendor and error are final and filled in place by their own parse, so they are never
     * replaced while parsing.
     */
    private final VideoVendor vendor;
    private String videoVisitKey;
    private Status status;
    private VideoStreamStatus streamingStatus;
    private final VideoError error;

    /**
     * Filled from CanJoinVideoVisit and carried through the parcel. It stays false until the
     * server sends true.
     */
    private boolean canJoinVideoVisit;
    /**
     * Filled from CannotJoinReason and exposed through getCannotJoinReason. It stays UNDEFINED
     * when the tag is missing or holds an unknown code.
     */
    private TelemedicineCannotJoinReason cannotJoinReason;

    /**
     * Defaults leave the response unable to join until the server says otherwise; status starts
     * as Undefined here until set or parcelled.
     */
    public InitVideoResponse() {
        status = Status.Undefined;
        streamingStatus = VideoStreamStatus.Undefined;
        vendor = new VideoVendor();
        // An empty key keeps canJoin false until VideoVisitKey is parsed or set.
        videoVisitKey = "";
        error = new VideoError();

        canJoinVideoVisit = false;
        cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    }

    private void setCanJoinVideoVisit(Boolean canJoin) {
        canJoinVideoVisit = canJoin;
    }
    private void setCannotJoinReason(TelemedicineCannotJoinReason value) {
        cannotJoinReason = value;
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        // The first next() steps past the opening tag, so the loop starts at the first child.
        int eventType = parser.next();

        while (XmlParserUtil.isInsideElement(parser, eventType, namespace))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlParserUtil.getTagName(parser);

                if (tagName.equalsIgnoreCase("StreamingStatus")) {
                    setStreamingStatus(VideoStreamStatus.getEnum(parser.nextText()));
                }
                else if (tagName.equalsIgnoreCase("vendor")) {
                    vendor.parse(parser, tagName);
                }
                else if (tagName.equalsIgnoreCase("VideoVisitKey")) {
                    setVideoVisitKey(parser.nextText());
                }
                else if (tagName.equalsIgnoreCase("Status")) {
                    setStatus(Status.getEnum(parser.nextText()));
                }
                else if (tagName.equalsIgnoreCase("error")) {
                    error.parse(parser, tagName);
                }
                else if (tagName.equalsIgnoreCase("CanJoinVideoVisit")) {
                    // Only the text "true", in any case, enables joining. Anything else leaves
                    // false.
                    setCanJoinVideoVisit(Boolean.parseBoolean(parser.nextText()));
                }
                else if (tagName.equalsIgnoreCase("CannotJoinReason")) {
                    setCannotJoinReason(TelemedicineCannotJoinReason.getEnum(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    public TelemedicineCannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }
    public VideoError getError() {
        return error;
    }

    public String getVideoVisitKey() {
        return videoVisitKey;
    }

    public boolean canJoin() {
        // All three conditions must hold. For example, a Successful status with a valid vendor but
        // a null or empty key still returns false.
        return status == Status.Successful && vendor.isValid() && !StringUtils.isNullOrEmpty(videoVisitKey);
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStreamingStatus(VideoStreamStatus streamingStatus) {
        this.streamingStatus = streamingStatus;
    }

    public void setVideoVisitKey(String videoVisitKey) {
        this.videoVisitKey = videoVisitKey;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order here must match the Parcel constructor exactly. status must not be null
        // when writing, or getValue throws on null.
        out.writeParcelable(vendor, flags);
        out.writeString(videoVisitKey);
        out.writeInt(status.getValue());
        out.writeInt(streamingStatus.getValue());
        out.writeParcelable(error, flags);

        // Written as a one-element boolean array; the Parcel constructor reads the same array
        // shape at the same position.
        boolean[] boolArray = new boolean[1];
        boolArray[0] = canJoinVideoVisit;
        out.writeBooleanArray(boolArray);
        out.writeInt(cannotJoinReason.getValue());
    }

    public static final Parcelable.Creator<InitVideoResponse> CREATOR
            = new Parcelable.Creator<InitVideoResponse>() {
        @Override
        public InitVideoResponse createFromParcel(Parcel parcel) {
            return new InitVideoResponse(parcel);
        }

        @Override
        public InitVideoResponse[] newArray(int size) {
            return new InitVideoResponse[size];
        }
    };

    public InitVideoResponse(Parcel in)
    {
        // Each read mirrors writeToParcel in order. Nested objects are rebuilt with their own
        // class's loader.
        vendor = in.readParcelable(VideoVendor.class.getClassLoader());
        videoVisitKey = in.readString();
        // Ints are mapped back through getEnum, so an unknown int becomes Undefined instead of
        // failing.
        status = Status.getEnum(in.readInt());
        streamingStatus = VideoStreamStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
        boolean boolArray[]=new boolean[1];
        in.readBooleanArray(boolArray);
        canJoinVideoVisit=boolArray[0];
        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(in.readInt());
    }
}
