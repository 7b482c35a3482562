/*
 * Describes one flowsheet row from XML or a Parcel: its ids and names, its unit, its range text,
 * the number of decimals for its values, its graph bounds and type, and ten on/off flags. parse
 * fills the fields from child tags whose names are matched without regard to case. The parcel
 * constructor and writeToParcel must list the fields in the same order. Flowsheet builds its rows
 * with readings from these objects, and the detail screen reads the decimals, the unit, the bounds
 * and the graph type from them.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A flowsheet row: one kind of reading that the patient tracks, with its unit, range and how it is
 * drawn. Its flags A to J are the server's switches for the row (B: its history may be shown by
 * period tabs), given in XML as the letters of the flags that are on.
 */
public class FlowsheetRow implements IParcelable {
    /**
     * Kept as text. FlowsheetDataType.toDataType parses it and treats text that is not a number as
     * UNKNOWN.
     */
    private String rowId;
    private String name;
    private String displayName;
    private String unitLabel;
    private String range;
    private String category;
    private String firstLabel;
    private String secondLabel;
    /**
     * How many decimals FlowsheetReading.formatReadingValue uses for this row's numbers.
     */
    private int decimals;
    private int sortOrder;
    /**
     * No XML tag sets this, and neither the first and second labels; they keep their defaults
     * unless a setter sets them.
     */
    private int index;
    /**
     * Together with maxValue, 0 by default. The detail graph treats max not above min as no bounds
     * and works them out from the values.
     */
    private double minValue;
    private double maxValue;
    /**
     * Stays LINE when the XML has no GraphType tag.
     */
    private GraphView.GraphType graphType = GraphView.GraphType.LINE;
    /**
     * Slot = letter - 'A', so A is at 0 and J is at 9. The length of 10 must match what
     * writeToParcel writes.
     */
    private final boolean[] flags = new boolean[10];

    public FlowsheetRow() {
    }

    /**
     * Copies the flags into this row's own array, so changing a flag on the copy leaves the source
     * untouched. Strings and the graph type are shared.
     */
    public FlowsheetRow(FlowsheetRow copy) {
        rowId = copy.rowId;
        name = copy.name;
        displayName = copy.displayName;
        unitLabel = copy.unitLabel;
        range = copy.range;
        category = copy.category;
        firstLabel = copy.firstLabel;
        secondLabel = copy.secondLabel;
        decimals = copy.decimals;
        sortOrder = copy.sortOrder;
        index = copy.index;
        minValue = copy.minValue;
        maxValue = copy.maxValue;
        graphType = copy.graphType;
        System.arraycopy(copy.flags, 0, flags, 0, flags.length);
    }

    /**
     * Reads in the same order that writeToParcel writes. readBooleanArray fills the existing ten
     * slots, so the written array must also hold ten.
     */
    protected FlowsheetRow(Parcel in) {
        rowId = in.readString();
        name = in.readString();
        displayName = in.readString();
        unitLabel = in.readString();
        range = in.readString();
        category = in.readString();
        firstLabel = in.readString();
        secondLabel = in.readString();
        decimals = in.readInt();
        sortOrder = in.readInt();
        index = in.readInt();
        minValue = in.readDouble();
        maxValue = in.readDouble();
        // Rebuilt from the enum name that writeToParcel stores.
        graphType = GraphView.GraphType.valueOf(in.readString());
        in.readBooleanArray(flags);
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lower-cased before matching, and tags not listed here are skipped.
                switch (StringUtil.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "id":
                        rowId = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "displayname":
                        displayName = parser.nextText();
                        break;
                    case "unit":
                        unitLabel = parser.nextText();
                        break;
                    case "range":
                        range = parser.nextText();
                        break;
                    case "category":
                        category = parser.nextText();
                        break;
                    case "decimals":
                        // Trimmed before parsing. Text that is not a number throws
                        // NumberFormatException out of parse, and so do the sort order, min and
                        // max.
                        decimals = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "sortorder":
                        sortOrder = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "minvalue":
                        minValue = Double.parseDouble(parser.nextText().trim());
                        break;
                    case "maxvalue":
                        maxValue = Double.parseDouble(parser.nextText().trim());
                        break;
                    case "graphtype":
                        // After trimming, the text must spell a GraphType constant exactly, or
                        // valueOf throws IllegalArgumentException.
                        graphType = GraphView.GraphType.valueOf(parser.nextText().trim());
                        break;
                    case "flags":
                        String on = parser.nextText();
                        // Every letter from A to J is set each time. With "ABF", A, B and F turn
                        // on and the other seven turn off. indexOf is case-sensitive, so lowercase
                        // letters leave their flags off.
                        for (char flag = 'A'; flag <= 'J'; flag++) {
                            setFlag(flag, on.indexOf(flag) >= 0);
                        }
                        break;
                }
            }
        } while (XmlParserUtil.isInsideElement(parser, event, namespace));
    }

    String getRowId() {
        return rowId;
    }

    String getName() {
        return name;
    }

    String getDisplayName() {
        return displayName;
    }

    String getUnitLabel() {
        return unitLabel;
    }

    String getRange() {
        return range;
    }

    String getCategory() {
        return category;
    }

    String getFirstLabel() {
        return firstLabel;
    }

    String getSecondLabel() {
        return secondLabel;
    }

    int getDecimals() {
        return decimals;
    }

    int getSortOrder() {
        return sortOrder;
    }

    int getIndex() {
        return index;
    }

    double getMinValue() {
        return minValue;
    }

    double getMaxValue() {
        return maxValue;
    }

    void setRowId(String rowId) {
        this.rowId = rowId;
    }

    void setName(String name) {
        this.name = name;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setRange(String range) {
        this.range = range;
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setFirstLabel(String firstLabel) {
        this.firstLabel = firstLabel;
    }

    void setSecondLabel(String secondLabel) {
        this.secondLabel = secondLabel;
    }

    void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    GraphView.GraphType getGraphType() {
        return graphType;
    }

    void setGraphType(GraphView.GraphType graphType) {
        this.graphType = graphType;
    }

    /**
     * Turns one of the flags A to J on or off.
     */
    void setFlag(char flag, boolean value) {
        // flag must be between 'A' and 'J'. For example, 'K' gives slot 10 and throws
        // ArrayIndexOutOfBoundsException.
        flags[flag - 'A'] = value;
    }

    boolean isFlagA() {
        return flags[0];
    }

    boolean isFlagB() {
        return flags[1];
    }

    boolean isFlagC() {
        return flags[2];
    }

    boolean isFlagD() {
        return flags[3];
    }

    boolean isFlagE() {
        return flags[4];
    }

    boolean isFlagF() {
        return flags[5];
    }

    boolean isFlagG() {
        return flags[6];
    }

    boolean isFlagH() {
        return flags[7];
    }

    boolean isFlagI() {
        return flags[8];
    }

    boolean isFlagJ() {
        return flags[9];
    }

    /**
     * The row's unit, as the screens call it.
     */
    void setUnit(String unit) {
        // Writes the same field that the Unit tag fills and that getUnitLabel returns.
        this.unitLabel = unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rowId);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(unitLabel);
        dest.writeString(range);
        dest.writeString(category);
        dest.writeString(firstLabel);
        dest.writeString(secondLabel);
        dest.writeInt(decimals);
        dest.writeInt(sortOrder);
        dest.writeInt(index);
        dest.writeDouble(minValue);
        dest.writeDouble(maxValue);
        // Stored by enum name so the parcel constructor can use valueOf.
        dest.writeString(graphType.name());
        // writeBooleanArray writes the length before the values; the parcel constructor reads them
        // back into the ten-slot array.
        dest.writeBooleanArray(this.flags);
    }

    public static final Creator<FlowsheetRow> CREATOR = new Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel source) {
            return new FlowsheetRow(source);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };
}
