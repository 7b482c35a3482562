package epic.mychart.android.library.springboard;

/**
 * A value that an extensible link is asked for with, such as the appointment it is about.
 */
public class ExtensibleLinkParameter {
    private final String name;
    private final String value;

    /**
     * Both values are stored as given, with no check for null.
     */
    public ExtensibleLinkParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
