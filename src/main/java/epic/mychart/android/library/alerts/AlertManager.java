package epic.mychart.android.library.alerts;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts of the session that the home screen shows.
 */
public final class AlertManager {
    private static final AlertManager instance = new AlertManager();

    private final List<Object> alerts = new ArrayList<>();

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return instance;
    }

    /**
     * Forgets the alerts, as a new session starts.
     */
    public synchronized void reset() {
        alerts.clear();
    }
}
