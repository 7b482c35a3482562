/*
 * Holds a named group of flowsheet row IDs, filled either by parse from an XML element or from a
 * Parcel written by writeToParcel. parse reads an id, a name and a list of row IDs. Callers then
 * look up or remove IDs in the live list, and a group whose ID is "-1" counts as unassigned.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A named group of flowsheet row IDs
 */
public class FlowsheetRowGroup implements IParcelable {
    private String id;
    private String name;
    /**
     * Final and returned directly by getRowIds, so callers change this object's own list. parse
     * and the Parcel constructor append to it rather than replace it.
     */
    private final List<String> rowIds = new ArrayList<>();

    public FlowsheetRowGroup() {}

    @Override
    public void parse(final XmlPullParser parser, final String namespace)
            throws XmlPullParserException, IOException {
        int event;
        // Reads events until XmlParserUtil reports the parser has left the enclosing element. Tag
        // names are lowercased so matching ignores case, and unknown tags are passed over.
        do {
            event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlParserUtil.getTagName(parser);
                switch (StringUtil.toLowerCase(tagName)) {
                    case "id":
                        setId(parser.nextText());
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "rowids":
                        XmlParserUtil.readStrings(parser, event, rowIds, "RowIDs");
                        break;
                }
            }
        } while (XmlParserUtil.isInsideElement(parser, event, namespace));
    }

    String getId() {
        return id;
    }

    List<String> getRowIds() {
        return rowIds;
    }

    /**
     * Returns -1 when the ID is absent, which removeRowAt treats as out of range.
     */
    public int indexOfRowId(final String rowId) {
        return rowIds.indexOf(rowId);
    }

    boolean isUnassigned() {
        return (getId().equals("-1"));
    }

    public void removeRowAt(final int index) {
        // Out-of-range indexes, including -1 from indexOfRowId, are ignored instead of throwing.
        if (index < 0 || index >= rowIds.size()) {
            return;
        }
        rowIds.remove(index);
    }

    void setId(final String id) {
        this.id = id;
    }

    void setName(final String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, name, rowIds must match the read order in the Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeStringList(this.rowIds);
    }

    public FlowsheetRowGroup(final Parcel parcel){
        id = parcel.readString();
        name = parcel.readString();
        parcel.readStringList(rowIds);
    }

    public static final Parcelable.Creator<FlowsheetRowGroup> CREATOR = new Parcelable.Creator<FlowsheetRowGroup>() {
        @Override
        public FlowsheetRowGroup createFromParcel(Parcel parcel) {
            return new FlowsheetRowGroup(parcel);
        }

        @Override
        public FlowsheetRowGroup[] newArray(int size) {
            return new FlowsheetRowGroup[size];
        }
    };
}
