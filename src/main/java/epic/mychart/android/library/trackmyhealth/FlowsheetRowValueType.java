package epic.mychart.android.library.trackmyhealth;

/**
 * How a flowsheet row's value is kept: a number, a text, or a choice from a list.
 */
public enum FlowsheetRowValueType {
    NUMERIC,
    STRING,
    CUSTOM_LIST
}
