/*
 * Extends a row-with-readings with a second FlowsheetRow and its own reading list, so two related
 * rows and their readings travel as one item. The two-row constructor takes the first row's data
 * through the parent copy constructor, copies the second row and its readings, and stores both
 * labels on the first row. hasReadings, copy and the Parcel methods each cover both halves. The
 * Parcel layout is the parent's row and readings, followed by the second row and the second
 * readings.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class FlowsheetTwoRowsWithReadings extends FlowsheetRowWithReadings {
    /**
     * Holds the second row's definition; its reading values live separately in secondReadingList.
     */
    private final FlowsheetRow secondReadings;
    private final List<FlowsheetReading> secondReadingList;

    public FlowsheetTwoRowsWithReadings(){
        super();
        this.secondReadings = new FlowsheetRow();
        this.secondReadingList = new ArrayList<>();
    }

    /**
     * Only copy() replaces the whole second list, and it does so by clearing and refilling it in
     * place.
     */
    private void setSecondReadings(final List<FlowsheetReading> secondReadings){
        this.secondReadingList.clear();
        this.secondReadingList.addAll(secondReadings);
    }

    void addSecondReading(FlowsheetReading reading){
        getSecondReadings().add(reading);
    }

    void clearSecondReadings(){
        getSecondReadings().clear();
    }

    /**
     * Returns a copy with its own lists of first and second readings.
     */
    @Override
    public FlowsheetTwoRowsWithReadings copy(){
        // The copy constructor already copies both rows and both lists, and each list is then
        // refilled from a fresh list. The reading objects are still shared with this instance.
        FlowsheetTwoRowsWithReadings copy = new FlowsheetTwoRowsWithReadings(this);

        // copy the second readings
        copy.setSecondReadings(new ArrayList<>(getSecondReadings()));
        // copy the readings
        copy.setReadings(new ArrayList<>(getReadings()));

        return copy;
    }

    List<FlowsheetReading> getSecondReadings() {
        return secondReadingList;
    }

    FlowsheetRow getSecondRow() {
        return secondReadings;
    }

    /**
     * The second row's sort order is used as its index.
     */
    int getSecondRowIndex() {
        return secondReadings.getSortOrder();
    }

    int getSecondReadingCount(){
        return getSecondReadings().size();
    }

    boolean isSecondRowFlagA(){
        return secondReadings.isFlagA();
    }

    boolean isSecondRowFlagB(){
        return secondReadings.isFlagB();
    }

    boolean isSecondRowFlagC(){
        return secondReadings.isFlagC();
    }

    boolean isSecondRowFlagD() {
        return secondReadings.isFlagD();
    }

    boolean isSecondRowFlagE() {
        return secondReadings.isFlagE();
    }

    boolean hasSecondRowReadings() {
        return secondReadings.isFlagF();
    }

    double getSecondRowMin() {return secondReadings.getMinValue(); }

    double getSecondRowMax() {return secondReadings.getMaxValue(); }
    String getSecondRowLabel(){
        return secondReadings.getDisplayName();
    }

    String getSecondRowId(){
        return secondReadings.getRange();
    }

    String getSecondRowName(){
        return secondReadings.getName();
    }

    String getSecondRowValue() {
        return secondReadings.getCategory();
    }

    @Override
    public boolean hasReadings(){
        // True when either list has a reading: no first readings but one second reading still
        // counts.
        return super.hasReadings() || secondReadingList.size() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super writes the first row and readings; the second row and list must follow in the
        // order the Parcel constructor reads them.
        super.writeToParcel(dest, flags);

        dest.writeParcelable(secondReadings, flags);
        dest.writeList(this.secondReadingList);
    }

    // copy constructor
    public FlowsheetTwoRowsWithReadings(final FlowsheetTwoRowsWithReadings copy){
        super(copy);
        this.secondReadings = new FlowsheetRow(copy.getSecondRow());
        this.secondReadingList = new ArrayList<>(copy.getSecondReadings());
    }

    public FlowsheetTwoRowsWithReadings(final FlowsheetRowWithReadings firstReadings, final FlowsheetRowWithReadings secondReadings, final String firstLabel, final String secondLabel){
        super(firstReadings);
        // Copies the second row and its readings list rather than keeping the passed instance's.
        this.secondReadings = new FlowsheetRow(secondReadings.getRow());
        this.secondReadingList = new ArrayList<>(secondReadings.getReadings());
        // Both labels go to the first row through the parent's setters; no labels are set on the
        // second row here.
        setFirstLabel(firstLabel);
        setSecondLabel(secondLabel);
    }

    public FlowsheetTwoRowsWithReadings(final Parcel parcel){
        super(parcel);
        secondReadings = parcel.readParcelable(FlowsheetRow.class.getClassLoader());
        secondReadingList = new ArrayList<>();
        parcel.readList(secondReadingList, FlowsheetReading.class.getClassLoader());
    }

    /**
     * No XML content is parsed; instances come from the constructors or a Parcel.
     */
    @Override
    public void parse(final XmlPullParser parser, final String namespace) throws XmlPullParserException, IOException { }

    public static final Parcelable.Creator<FlowsheetTwoRowsWithReadings> CREATOR = new Parcelable.Creator<FlowsheetTwoRowsWithReadings>() {
        @Override
        public FlowsheetTwoRowsWithReadings createFromParcel(Parcel parcel) {
            return new FlowsheetTwoRowsWithReadings(parcel);
        }

        @Override
        public FlowsheetTwoRowsWithReadings[] newArray(int size) {
            return new FlowsheetTwoRowsWithReadings[size];
        }
    };
}
