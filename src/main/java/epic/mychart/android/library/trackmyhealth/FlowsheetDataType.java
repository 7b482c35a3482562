package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.R;

/**
 * The kinds of reading that the server keeps in rows of fixed ids, which the app knows apart:
 * blood pressure's two rows are shown as one, insulin's doses are counted in units, and the kinds
 * with an image can be synced with a health app.
 */
public enum FlowsheetDataType {
    /**
     * For UNKNOWN, 0 means no row id and no image. SYSTOLIC and DIASTOLIC share one image.
     */
    UNKNOWN(0, 0),
    WEIGHT(1001, R.drawable.wp_trackmyhealth_weight),
    SYSTOLIC(1002, R.drawable.wp_trackmyhealth_blood_pressure),
    DIASTOLIC(1003, R.drawable.wp_trackmyhealth_blood_pressure),
    PULSE(1004, R.drawable.wp_trackmyhealth_pulse),
    GLUCOSE(1005, R.drawable.wp_trackmyhealth_glucose),
    INSULIN(1006, 0);

    private final int value;
    private final int imageResourceId;

    FlowsheetDataType(int value, int imageResourceId) {
        this.value = value;
        this.imageResourceId = imageResourceId;
    }

    /**
     * The kind of the row with the id; UNKNOWN for other rows.
     */
    public static FlowsheetDataType toDataType(int rowId) {
        // Every id that matches no constant, including 0, gives UNKNOWN.
        for (FlowsheetDataType type : values()) {
            if (type.value == rowId) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * The kind of the row with the id as the XML services give it.
     */
    static FlowsheetDataType toDataType(String rowId) {
        // A null or non-numeric id makes parseInt throw NumberFormatException, which gives
        // UNKNOWN.
        try {
            return toDataType(Integer.parseInt(rowId));
        } catch (NumberFormatException e) {
            return UNKNOWN;
        }
    }

    /**
     * The row id.
     */
    public int getValue() {
        return value;
    }

    /**
     * The kind's image, or 0 when it has none.
     */
    public int getImageResourceId() {
        return imageResourceId;
    }
}
