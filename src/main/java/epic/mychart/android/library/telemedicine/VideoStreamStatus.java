package epic.mychart.android.library.telemedicine;

/**
 * Where the patient's side of a video visit stands, as the server records it.
 */
public enum VideoStreamStatus {
    /**
     * The answer for any text or number that isn't one of the values below.
     */
    Undefined(-1),
    NotStarted(0),
    /**
     * In the waiting room, the video session ready.
     */
    Waiting(1),
    /**
     * In the visit with the provider.
     */
    Streaming(2),
    /**
     * The patient has left.
     */
    Ended(3);

    private final int value;

    VideoStreamStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Text that is not one of the values gives Undefined.
     */
    public static VideoStreamStatus getEnum(String value) {
        try {
            // The text is trimmed first, so " 2 " gives Streaming; null or "abc" gives Undefined,
            // and so does an unlisted number such as "7".
            return getEnum(Integer.parseInt(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return Undefined;
        }
    }

    public static VideoStreamStatus getEnum(int value) {
        for (VideoStreamStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return Undefined;
    }
}
