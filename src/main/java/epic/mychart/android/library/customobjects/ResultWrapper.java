package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list that the server sent, with the properties that came with it.
 */
public class ResultWrapper<T> {
    /**
     * Both getters return these collections themselves, so parsers fill them through the getters.
     */
    private final ArrayList<T> items = new ArrayList<>();
    private final HashMap<String, String> properties = new HashMap<>();

    public ArrayList<T> getItems() {
        return items;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }
}
