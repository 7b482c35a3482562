package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A flowsheet of the patient's: the rows (kinds of reading, such as weight or blood pressure) that
 * the patient tracks, in named groups. The rows with their readings, as read from the server, are
 * kept by the session under the flowsheet's id (SessionStore.getFullFlowsheetMap); a parcel carries
 * the id, the name and the groups only.
 */
public class Flowsheet implements IParcelable {
    private String id;
    private String name;
    private final List<FlowsheetRowGroup> rowGroups = new ArrayList<>();
    private final Map<String, FlowsheetRowWithReadings> rows = new LinkedHashMap<>();

    public Flowsheet() {
    }

    /**
     * Reads the ID, Name, Rows, RowGroups and the rows' Readings, then joins the readings to their
     * rows: blood pressure's diastolic row goes into its systolic row, and insulin's row becomes an
     * insulin row.
     */
    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        // Rows and readings are gathered first and joined only once the whole element is read, so
        // the order of the tags doesn't matter.
        List<FlowsheetRow> parsedRows = new ArrayList<>();
        List<FlowsheetReading> readings = new ArrayList<>();
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlParserUtil.getTagName(parser);
                // Tags other than these are skipped.
                switch (StringUtil.toLowerCase(tagName)) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "rows":
                        parsedRows.addAll(XmlParserUtil.parseList(parser, "FlowsheetRow", tagName, FlowsheetRow.class).getItems());
                        break;
                    case "rowgroups":
                        rowGroups.addAll(XmlParserUtil.parseList(parser, "FlowsheetRowGroup", tagName, FlowsheetRowGroup.class).getItems());
                        break;
                    case "readings":
                        readings.addAll(XmlParserUtil.parseList(parser, "FlowsheetReading", tagName, FlowsheetReading.class).getItems());
                        break;
                }
            }
        } while (XmlParserUtil.isInsideElement(parser, event, namespace));
        joinRows(parsedRows, readings);
    }

    private void joinRows(List<FlowsheetRow> parsedRows, List<FlowsheetReading> readings) {
        // Rows by kind, used to find blood pressure's two rows. All rows of no known kind share
        // the UNKNOWN key, and a later row of a kind replaces an earlier one here, though not in
        // rows.
        Map<FlowsheetDataType, FlowsheetRowWithReadings> known = new LinkedHashMap<>();
        for (FlowsheetRow row : parsedRows) {
            FlowsheetDataType type = FlowsheetDataType.toDataType(row.getRowId());
            FlowsheetRowWithReadings rowWithReadings = type == FlowsheetDataType.INSULIN ? new FlowsheetInsulinRowWithReadings(row) : new FlowsheetRowWithReadings(row);
            known.put(type, rowWithReadings);
            rows.put(row.getRowId(), rowWithReadings);
        }
        // Readings without a date are dropped, since the sort compares dates and would fail on
        // null. Going backwards keeps the remaining indexes valid while removing.
        for (int i = readings.size() - 1; i >= 0; i--) {
            if (readings.get(i).getReadingDate() == null) {
                readings.remove(i);
            }
        }
        // Oldest first, so readings are added to their rows in date order. The detail screen takes
        // a row's last reading as its latest.
        Collections.sort(readings, new Comparator<FlowsheetReading>() {
            @Override
            public int compare(FlowsheetReading a, FlowsheetReading b) {
                return a.getReadingDate().compareTo(b.getReadingDate());
            }
        });
        for (FlowsheetReading reading : readings) {
            FlowsheetRowWithReadings row = rows.get(reading.getRowId());
            // A reading whose row id isn't among the parsed rows is dropped.
            if (row != null) {
                row.addReading(reading);
            }
        }
        FlowsheetRowWithReadings systolic = known.get(FlowsheetDataType.SYSTOLIC);
        FlowsheetRowWithReadings diastolic = known.get(FlowsheetDataType.DIASTOLIC);
        if (systolic != null && diastolic != null) {
            // Blood pressure becomes one row only when both rows exist; otherwise each stays on
            // its own. Putting it under the systolic id keeps that row's place in the map's order,
            // and then the diastolic entry goes.
            rows.put(systolic.getRowId(), new FlowsheetTwoRowsWithReadings(systolic, diastolic, systolic.getName(), diastolic.getName()));
            rows.remove(diastolic.getRowId());
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    List<FlowsheetRowGroup> getRowGroups() {
        return rowGroups;
    }

    /**
     * The rows with their readings by row id, as parsed; empty in a flowsheet from a parcel.
     */
    Map<String, FlowsheetRowWithReadings> getRows() {
        return rows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Rows and readings aren't written. A flowsheet from a parcel has an empty rows map, and
        // screens look the rows up in the session by the id.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeTypedList(rowGroups);
    }

    protected Flowsheet(Parcel in) {
        id = in.readString();
        name = in.readString();
        in.readTypedList(rowGroups, FlowsheetRowGroup.CREATOR);
    }

    public static final Creator<Flowsheet> CREATOR = new Creator<Flowsheet>() {
        @Override
        public Flowsheet createFromParcel(Parcel source) {
            return new Flowsheet(source);
        }

        @Override
        public Flowsheet[] newArray(int size) {
            return new Flowsheet[size];
        }
    };
}
