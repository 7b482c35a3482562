/*
 * Collects audit items from any thread under the object's lock. getItems hands out a copy that
 * later adds don't change and that callers can't modify.
 */
package epic.mychart.android.library.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The session's audit items, in the order they happened.
 */
public class AuditLog {
    private final List<AuditLogItem> items = new ArrayList<>();

    public synchronized void add(AuditLogItem item) {
        items.add(item);
    }

    public synchronized List<AuditLogItem> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }
}
