package epic.mychart.android.library.app;

import epic.mychart.android.library.maintenance.AppMaintenance;

/**
 * Hears that the server renewed the session's ticket.
 */
public final class TicketRefreshHandler {
    private TicketRefreshHandler() {
    }

    /**
     * A renewed ticket means the session is in use: its idle time starts over.
     */
    public static void onTicketUpdated() {
        // Every renewal restarts the idle clock. No detail of the ticket is passed on.
        AppMaintenance.refresh();
    }
}
