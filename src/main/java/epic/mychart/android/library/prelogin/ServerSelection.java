package epic.mychart.android.library.prelogin;

/**
 * The organization the user picked from the search, which becomes the one chosen.
 */
public final class ServerSelection {
    private ServerSelection() {
    }

    public static void onSelected(WebServer server) {
        // Only the id is stored, and storing it makes this organization the chosen one.
        ServerStorage.saveOrganizationId(server.getIdentifier());
    }
}
