package epic.mychart.android.library.utilities;

/**
 * A value held in the session.
 */
class SessionValue {
    /**
     * Fixed once made; it may hold any object, null included.
     */
    private final Object value;

    SessionValue(Object value) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }
}
