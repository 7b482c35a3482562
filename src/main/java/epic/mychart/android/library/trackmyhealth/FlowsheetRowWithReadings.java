/*
 * Pairs one FlowsheetRow with the readings taken for it and forwards the row's getters, so callers
 * need not reach into the row. Each constructor gives the object its own FlowsheetRow and its own
 * readings list. Changing a copy's list never changes the source list, though the reading objects
 * themselves are shared. It parcels as the row followed by the readings list, and
 * FlowsheetTwoRowsWithReadings appends its own fields after these, so this order must hold for
 * both. parse reads nothing, so instances are built through the constructors and setters.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRowWithReadings implements IParcelable{
    /**
     * Owned by this object: every constructor stores a copied, fresh or unparceled row, never the
     * caller's instance.
     */
    private final FlowsheetRow row;
    /**
     * Final, so setReadings refills it in place and getReadings hands out this same list.
     */
    private final List<FlowsheetReading> readings;


    public FlowsheetRowWithReadings(){
        row = new FlowsheetRow();
        readings = new ArrayList<>();
    }

    // Copy constructor
    public FlowsheetRowWithReadings(final FlowsheetRowWithReadings copy){
        // Copies the row and the list, but the FlowsheetReading objects in the list are the same
        // instances as in the source.
        row = new FlowsheetRow(copy.getRow());
        readings = new ArrayList<>(copy.getReadings());
    }

    // No XML content is parsed for this type
    @Override
    public void parse(final XmlPullParser parser, final String namespace ) throws XmlPullParserException, IOException { }

    /**
     * This label setter, its sibling and setUnit and setIndex all write into the wrapped row.
     */
    void setFirstLabel(final String firstLabel){
        row.setFirstLabel(firstLabel);
    }

    void setSecondLabel(final String secondLabel){
        row.setSecondLabel(secondLabel);
    }

    void setReadings(final List<FlowsheetReading> readings){
        // Clears and then refills the existing list; the caller's list is not kept, so later
        // changes to it do not reach this object.
        this.readings.clear();
        this.readings.addAll(readings);
    }

    protected void setUnit(final String unit){
        row.setUnit(unit);
    }

    public void setIndex(final int index){
        row.setIndex(index);
    }

    void addReading(FlowsheetReading reading){
        getReadings().add(reading);
    }

    void clearReadings(){
        getReadings().clear();
    }

    FlowsheetRow getRow() {
        return row;
    }

    List<FlowsheetReading> getReadings() {
        return readings;
    }


    /// Wrappers around FlowsheetRow getters

    public String getRowId() {
        return row.getRowId();
    }

    String getUnitLabel() {
        return row.getUnitLabel();
    }

    public int getDecimals(){
        return row.getDecimals();
    }

    int getSortOrder(){
        return row.getSortOrder();
    }

    GraphView.GraphType getGraphType(){
        return row.getGraphType();
    }

    int getReadingCount(){
        return getReadings().size();
    }

    String getName(){
        return row.getName();
    }

    String getDisplayName() {
        return row.getDisplayName();
    }

    String getRange(){
        return row.getRange();
    }

    String getCategory(){
        return row.getCategory();
    }

    double getMinValue() {
        return row.getMinValue();
    }

    double getMaxValue() {
        return row.getMaxValue();
    }

    /**
     * FlowsheetTwoRowsWithReadings overrides this to also count its second list.
     */
    public boolean hasReadings() {
        return readings.size() > 0;
    }

    boolean isFlagA(){
        return row.isFlagA();
    }

    boolean isFlagB(){
        return row.isFlagB();
    }

    boolean isFlagC(){
        return row.isFlagC();
    }

    boolean isFlagD(){
        return row.isFlagD();
    }

    boolean isFlagE() {
        return row.isFlagE();
    }

    boolean isFlagF() {
        return row.isFlagF();
    }

    boolean isFlagG() {
        return row.isFlagG();
    }

    boolean isFlagH() {
        return row.isFlagH();
    }

    boolean isFlagI() {
        return row.isFlagI();
    }

    boolean isFlagJ() {
        return row.isFlagJ();
    }

    /**
     * Returns a copy with its own list of readings.
     */
    FlowsheetRowWithReadings copy(){
        // The copy constructor already gives the copy its own list, and here that list is refilled
        // from another fresh list. The reading objects are still shared with this instance.
        FlowsheetRowWithReadings copy = new FlowsheetRowWithReadings(this);
        List<FlowsheetReading> copyReadings = new ArrayList<>(getReadings().size());
        copyReadings.addAll(getReadings());
        copy.setReadings(copyReadings);
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The row goes first, then the readings. The Parcel constructor reads in this order, and
        // subclasses write their fields after these.
        dest.writeParcelable(this.row, flags);
        dest.writeList(this.readings);
    }

    /**
     * Starts with an empty readings list, which is filled later through addReading or setReadings.
     */
    public FlowsheetRowWithReadings(FlowsheetRow row){
        this.row = new FlowsheetRow(row);
        readings = new ArrayList<>();
    }

    public FlowsheetRowWithReadings(final Parcel parcel){
        row = parcel.readParcelable(FlowsheetRow.class.getClassLoader());
        readings = new ArrayList<>();
        // The class loader is needed to rebuild the Parcelable elements that writeList wrote.
        parcel.readList(readings, FlowsheetReading.class.getClassLoader());
    }

    public static final Parcelable.Creator<FlowsheetRowWithReadings> CREATOR = new Parcelable.Creator<FlowsheetRowWithReadings>() {
        @Override
        public FlowsheetRowWithReadings createFromParcel(Parcel parcel) {
            return new FlowsheetRowWithReadings(parcel);
        }

        @Override
        public FlowsheetRowWithReadings[] newArray(int size) {
            return new FlowsheetRowWithReadings[size];
        }
    };
}
