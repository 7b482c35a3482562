/*
 * A Flowsheet that adds only a fixed title string, set at construction.
 */
package epic.mychart.android.library.trackmyhealth;

class FlowsheetSectionHeader extends Flowsheet {
    private final String title;

    public FlowsheetSectionHeader(final String mTitle){
        title = mTitle;
    }

    public String getTitle(){
        return title;
    }
}
