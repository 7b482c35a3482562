package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Addresses of servers and which servers are turned off.
 */
public final class ServerSettings {
    /**
     * Stored as one string of ids joined by "^"; only setServerEnabled writes it.
     */
    private static final String DISABLED_SERVERS = "ServerSettings.DisabledServers";

    private ServerSettings() {
    }

    /**
     * The server's address ending in "/" so that paths can be added to it; null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        // An empty address stays empty rather than becoming "/".
        return trimmed.isEmpty() || trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    /**
     * A page's address: a full one as it is, a relative one below the server in use.
     */
    public static String formatUrl(String url) {
        if (url == null || url.contains("://")) {
            return url;
        }
        String server = normalizeUrl(MyChartManager.getServerUrl());
        String path = url.startsWith("./") ? url.substring(2) : url.startsWith("/") ? url.substring(1) : url;
        // Without a server in use the relative address is returned unchanged.
        return server == null ? url : server + path;
    }

    public static void setServerEnabled(String serverId, boolean enabled) {
        // A copy that is changed and then written back whole; adding an id already present, or
        // removing one that is absent, leaves the set as it was.
        Set<String> disabled = new HashSet<>(getDisabledServers());
        if (enabled) {
            disabled.remove(serverId);
        } else {
            disabled.add(serverId);
        }
        SharedPrefs.putString(DISABLED_SERVERS, android.text.TextUtils.join("^", disabled));
    }

    public static boolean isServerEnabled(String serverId) {
        return !getDisabledServers().contains(serverId);
    }

    private static Set<String> getDisabledServers() {
        return new HashSet<>(com.brivitra.patientengagement.core.utilities.StringUtils.split(SharedPrefs.getString(DISABLED_SERVERS), '^'));
    }
}
