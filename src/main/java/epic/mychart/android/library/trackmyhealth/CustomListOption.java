/*
 * Holds one list choice's full name and its short abbreviation, and carries both through a Parcel.
 * FlowsheetReading.formatReadingValue shows the abbreviation when asked to drop trailing zeros,
 * and the name otherwise.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a flowsheet row's list, or a unit.
 */
public class CustomListOption implements Parcelable {
    private String name;
    private String abbreviation;

    public CustomListOption() {
    }

    public CustomListOption(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    /**
     * Reads the two strings in the same order that writeToParcel writes them, name then
     * abbreviation. Changing one order without the other swaps the two fields.
     */
    protected CustomListOption(Parcel in) {
        name = in.readString();
        abbreviation = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(abbreviation);
    }

    /**
     * FlowsheetReading's readParcelable uses this creator to rebuild the option that its
     * writeParcelable wrote.
     */
    public static final Creator<CustomListOption> CREATOR = new Creator<CustomListOption>() {
        @Override
        public CustomListOption createFromParcel(Parcel source) {
            return new CustomListOption(source);
        }

        @Override
        public CustomListOption[] newArray(int size) {
            return new CustomListOption[size];
        }
    };
}
