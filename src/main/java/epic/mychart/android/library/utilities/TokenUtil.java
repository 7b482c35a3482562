package epic.mychart.android.library.utilities;

/**
 * The tokens that the session's requests carry.
 */
public final class TokenUtil {
    private TokenUtil() {
    }

    /**
     * The session ticket, sent as "MyChart" authorization; null without a session.
     */
    public static String getMyChartToken() {
        // WebAppHeaders sends its headers only when this is non-null.
        return SessionStore.getTicket();
    }
}
