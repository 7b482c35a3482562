/*
 * Extends a flowsheet reading with a second FlowsheetReading so one entry carries two values. The
 * inherited fields hold the first value, and the getters here read the second. formatValue renders
 * the second value by its value type, and getAccessibilityText puts both formatted values into one
 * string. It parcels as the parent's fields followed by the second reading, and the Parcel
 * constructor reads them back in that order.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Date;
import java.util.Locale;

class FlowsheetTwoReadings extends FlowsheetReading {
    private final FlowsheetReading secondReading;

    public FlowsheetTwoReadings() {
        secondReading = new FlowsheetReading();
    }

    @Override
    public String getAccessibilityText(final Context context, final int decimals) {
        // Both values are formatted with trailing zeros removed and zero decimals.
        return context.getString(R.string.wp_trackmyhealth_accessibility_blood_pressure_reading, formatReadingValue(true, 0), formatValue(true, 0));
    }

    CustomListOption getUnitOption(){
        return secondReading.getCustomListOption();
    }
    String getUnitName(){
        return getUnitOption().getName();
    }
    String getUnitAbbreviation(){
        return getUnitOption().getAbbreviation();
    }
    Date getDate(){
        return secondReading.getReadingDate();
    }
    double getValue(){
        return secondReading.getReadingValue();
    }
    FlowsheetRowValueType getValueType(){
        return secondReading.getReadingValueType();
    }
    String getStringValue(){
        return secondReading.getReadingStringValue();
    }
    boolean isFlagA(){
        return secondReading.isReadingFlagA();
    }
    boolean isFlagB(){
        return secondReading.isReadingFlagB();
    }

    /**
     * NUMERIC values are formatted as numbers and STRING values are returned as they are. Any
     * other type shows the unit option's abbreviation when removeTrailingZero is true and its full
     * name otherwise, so the flag also picks a short or long label.
     */
    String formatValue(final boolean removeTrailingZero, final int decimals) {
        switch (getValueType()) {
            case NUMERIC:
                // The process-wide default locale is switched to the app's current locale only
                // around the formatting call, then set back to what it was.
                Locale currentLocale = Locale.getDefault();
                Locale.setDefault(LocaleUtil.getCurrentLocale());
                String formattedString = removeTrailingZero ? AppLauncher.formatNumberWithoutTrailingZeros(getValue(), decimals) : AppLauncher.formatNumber(getValue(), decimals);
                Locale.setDefault(currentLocale);
                return formattedString;
            case STRING:
                return getStringValue();
        }
        // Other value types use the unit option's label
        return removeTrailingZero ? getUnitAbbreviation(): getUnitName();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after the parent's fields, matching the Parcel constructor, which calls
        // super(parcel) first.
        dest.writeParcelable(secondReading, flags);
    }

    public FlowsheetTwoReadings(final FlowsheetReading reading, final FlowsheetReading secondReading){
        super(reading);
        // Copies the second reading instead of keeping the caller's instance.
        this.secondReading = new FlowsheetReading(secondReading);
    }

    public FlowsheetTwoReadings(final Parcel parcel){
        super(parcel);
        // get the secondReading
        secondReading = parcel.readParcelable(FlowsheetReading.class.getClassLoader());
    }

    public static final Parcelable.Creator<FlowsheetTwoReadings> CREATOR = new Parcelable.Creator<FlowsheetTwoReadings>() {
        @Override
        public FlowsheetTwoReadings createFromParcel(Parcel parcel) {
            return new FlowsheetTwoReadings(parcel);
        }

        @Override
        public FlowsheetTwoReadings[] newArray(int size) {
            return new FlowsheetTwoReadings[size];
        }
    };
}
