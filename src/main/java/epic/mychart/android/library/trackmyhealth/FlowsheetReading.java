/*
 * Holds one reading, taken from XML or from a Parcel. Its value is one of three kinds, chosen by
 * readingValueType: a number, a text, or a list choice. Each setter stores its value and switches
 * the type, so the last setter called decides how formatReadingValue shows the reading.
 * Flowsheet.joinRows attaches readings to rows by rowId, after dropping those without a date and
 * sorting the rest by date.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;

/**
 * One reading of a flowsheet row: the row's id, when it was taken and its value.
 */
public class FlowsheetReading implements IParcelable {
    /**
     * Matched against row ids in Flowsheet.joinRows; a reading whose id names no row is not
     * attached to any row.
     */
    private String rowId;
    /**
     * Stays null when the XML has no Date tag. Such readings are removed before sorting, and a
     * parcel encodes null as Long.MIN_VALUE.
     */
    private Date readingDate;
    private double readingValue;
    private String readingStringValue;
    /**
     * Defaults to NUMERIC, so a reading built from a date and a value, or one with no value tag,
     * is shown as a number.
     */
    private FlowsheetRowValueType readingValueType = FlowsheetRowValueType.NUMERIC;
    private CustomListOption customListOption;
    /**
     * Set only together through setReadingFlags. They are kept by the copy constructor and by the
     * parcel.
     */
    private boolean readingFlagA;
    private boolean readingFlagB;

    public FlowsheetReading() {
    }

    /**
     * A shallow copy: the Date and the CustomListOption objects are shared with the source, not
     * duplicated.
     */
    public FlowsheetReading(FlowsheetReading copy) {
        rowId = copy.rowId;
        readingDate = copy.readingDate;
        readingValue = copy.readingValue;
        readingStringValue = copy.readingStringValue;
        readingValueType = copy.readingValueType;
        customListOption = copy.customListOption;
        readingFlagA = copy.readingFlagA;
        readingFlagB = copy.readingFlagB;
    }

    public FlowsheetReading(Date date, double value) {
        readingDate = date;
        readingValue = value;
    }

    /**
     * Fields are read in the exact order that writeToParcel writes them. The value type is rebuilt
     * from its enum name.
     */
    protected FlowsheetReading(Parcel in) {
        rowId = in.readString();
        long time = in.readLong();
        // Long.MIN_VALUE is the marker that writeToParcel uses for a missing date.
        readingDate = time == Long.MIN_VALUE ? null : new Date(time);
        readingValue = in.readDouble();
        readingStringValue = in.readString();
        readingValueType = FlowsheetRowValueType.valueOf(in.readString());
        customListOption = in.readParcelable(CustomListOption.class.getClassLoader());
        readingFlagA = in.readInt() != 0;
        readingFlagB = in.readInt() != 0;
    }

    /**
     * Reads the row's id, the date (ISO 8601) and a numeric Value or a text StringValue.
     */
    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                switch (StringUtil.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "rowid":
                        rowId = parser.nextText();
                        break;
                    case "date":
                        // Parsed as ISO 8601. The value may stay null if DateUtil cannot read the
                        // text, and Flowsheet then discards the reading.
                        readingDate = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "value":
                        // Surrounding spaces are trimmed. Text that is not a number throws
                        // NumberFormatException out of parse.
                        setReadingValue(Double.parseDouble(parser.nextText().trim()));
                        break;
                    case "stringvalue":
                        // If the XML holds both Value and StringValue, whichever comes later sets
                        // the type.
                        setReadingStringValue(parser.nextText());
                        break;
                }
            }
        } while (XmlParserUtil.isInsideElement(parser, event, namespace));
    }

    String getRowId() {
        return rowId;
    }

    /**
     * What a screen reader says for the reading.
     */
    public String getAccessibilityText(Context context, int decimals) {
        // Uses the same short form as the screen, with trailing zeros dropped, then a comma and
        // the date and time, for example "151.2, " followed by the formatted date.
        return formatReadingValue(true, decimals) + ", " + DateUtil.formatDate(context, readingDate, DateUtil.DateFormatType.DATETIME);
    }

    /**
     * The value as shown: a number with the row's decimals (trailing zeros dropped when asked), the
     * text, or the list choice.
     */
    public String formatReadingValue(boolean removeTrailingZero, int decimals) {
        switch (readingValueType) {
            case NUMERIC:
                // Example with 2 decimals and 151.20: the trailing-zero form gives 151.2, and the
                // other form gives 151.20.
                return removeTrailingZero ? AppLauncher.formatNumberWithoutTrailingZeros(readingValue, decimals) : AppLauncher.formatNumber(readingValue, decimals);
            case STRING:
                return readingStringValue;
            default:
                // Every type other than NUMERIC and STRING lands here. With no option set it shows
                // an empty string; the same flag picks the abbreviation or the full name.
                return customListOption == null ? "" : (removeTrailingZero ? customListOption.getAbbreviation() : customListOption.getName());
        }
    }

    public CustomListOption getCustomListOption() {
        return customListOption;
    }

    public Date getReadingDate() {
        return readingDate;
    }

    public double getReadingValue() {
        return readingValue;
    }

    public FlowsheetRowValueType getReadingValueType() {
        return readingValueType;
    }

    public String getReadingStringValue() {
        return readingStringValue;
    }

    public boolean isReadingFlagA() {
        return readingFlagA;
    }

    public boolean isReadingFlagB() {
        return readingFlagB;
    }

    void setReadingDate(Date readingDate) {
        this.readingDate = readingDate;
    }

    /**
     * Each setter also switches the type, so callers never set the type on its own.
     */
    void setReadingValue(double readingValue) {
        this.readingValue = readingValue;
        this.readingValueType = FlowsheetRowValueType.NUMERIC;
    }

    void setReadingStringValue(String readingStringValue) {
        this.readingStringValue = readingStringValue;
        this.readingValueType = FlowsheetRowValueType.STRING;
    }

    void setCustomListOption(CustomListOption customListOption) {
        this.customListOption = customListOption;
        this.readingValueType = FlowsheetRowValueType.CUSTOM_LIST;
    }

    void setReadingFlags(boolean flagA, boolean flagB) {
        this.readingFlagA = flagA;
        this.readingFlagB = flagB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rowId);
        // A null date is written as Long.MIN_VALUE, which the Parcel constructor turns back into
        // null.
        dest.writeLong(readingDate == null ? Long.MIN_VALUE : readingDate.getTime());
        dest.writeDouble(readingValue);
        dest.writeString(readingStringValue);
        dest.writeString(readingValueType.name());
        // A null option is written as null and read back as null by readParcelable.
        dest.writeParcelable(customListOption, flags);
        // Booleans are written as ints 1 and 0, and read back as any non-zero value meaning true.
        dest.writeInt(readingFlagA ? 1 : 0);
        dest.writeInt(readingFlagB ? 1 : 0);
    }

    public static final Creator<FlowsheetReading> CREATOR = new Creator<FlowsheetReading>() {
        @Override
        public FlowsheetReading createFromParcel(Parcel source) {
            return new FlowsheetReading(source);
        }

        @Override
        public FlowsheetReading[] newArray(int size) {
            return new FlowsheetReading[size];
        }
    };
}
