package com.brivitra.patientengagement.core.utilities.file;

/**
 * The ways of picking a file to attach; each value doubles as the request code of its activity
 * and permission request.
 */
public enum FileChooserType {
    /**
     * Permission results are routed back through fromValue, so these codes must not clash with the
     * app's other request codes.
     */
    ImageTaker(9301),
    ImageChooser(9302),
    VideoTaker(9303),
    VideoChooser(9304),
    FileChooser(9305);

    private final int value;

    FileChooserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type whose value is the request code, or null.
     */
    public static FileChooserType fromValue(int value) {
        // An unknown code gives null, which callers take to mean the result is not theirs.
        for (FileChooserType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
