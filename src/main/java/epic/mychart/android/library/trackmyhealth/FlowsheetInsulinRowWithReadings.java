/*
 * Marks the insulin row by type alone. It adds no fields or behavior, and passes parsed rows and
 * parcels straight to the base row.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The insulin row with its readings: doses, counted in units.
 */
public class FlowsheetInsulinRowWithReadings extends FlowsheetRowWithReadings {
    /**
     * Flowsheet.joinRows builds this class instead of the base class when the row id maps to
     * FlowsheetDataType.INSULIN.
     */
    public FlowsheetInsulinRowWithReadings(FlowsheetRow row) {
        super(row);
    }

    public FlowsheetInsulinRowWithReadings(Parcel parcel) {
        super(parcel);
    }

    /**
     * Its own creator, so that unparceling through it returns this subclass.
     */
    public static final Parcelable.Creator<FlowsheetInsulinRowWithReadings> CREATOR = new Parcelable.Creator<FlowsheetInsulinRowWithReadings>() {
        @Override
        public FlowsheetInsulinRowWithReadings createFromParcel(Parcel parcel) {
            return new FlowsheetInsulinRowWithReadings(parcel);
        }

        @Override
        public FlowsheetInsulinRowWithReadings[] newArray(int size) {
            return new FlowsheetInsulinRowWithReadings[size];
        }
    };
}
