package epic.mychart.android.library.prelogin;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * The user's organizations, stored on the device: the list they keep (ids in their order) and the
 * one last chosen.
 */
public final class ServerStorage {
    private static final String KEY_PREFERRED_ORG_IDS = "ServerStorage.PreferredOrgIds";
    private static final String KEY_SELECTED_ORG_ID = "PrefOrgId";
    /**
     * Written after every id, the last one too: ids "a" and "b" are stored as "a^b^". An id must
     * not contain '^', or it reads back as two.
     */
    private static final char SEPARATOR = '^';

    private ServerStorage() {
    }

    /**
     * The ids of the user's organizations, in their order, each followed by '^'.
     */
    public static String getPreferredOrgIds() {
        return SharedPrefs.getString(KEY_PREFERRED_ORG_IDS, "");
    }

    /**
     * The ids of the user's organizations, in their order, as a list the caller may change.
     */
    public static List<String> getOrganizationIds() {
        List<String> ids = new ArrayList<>();
        for (String id : StringUtils.split(getPreferredOrgIds(), SEPARATOR)) {
            // Empty pieces are skipped, such as the one after the final '^'. A stored empty string
            // gives an empty list.
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static void addPreferredOrgId(String orgId) {
        List<String> ids = getOrganizationIds();
        // An id already in the list is not added twice; a new one goes last.
        if (!ids.contains(orgId)) {
            ids.add(orgId);
            saveIds(ids);
        }
    }

    /**
     * Keeps the organizations as the user's list, in this order.
     */
    public static void savePreferredServers(List<WebServer> servers) {
        List<String> ids = new ArrayList<>();
        for (WebServer server : servers) {
            ids.add(server.getIdentifier());
        }
        // Replaces the whole list. An empty list stores "", and duplicate servers are kept as they
        // come.
        saveIds(ids);
    }

    /**
     * Makes the organization the one chosen, as a link that names it does.
     */
    public static void saveOrganizationId(String orgId) {
        SharedPrefs.putString(KEY_SELECTED_ORG_ID, orgId);
    }

    private static void saveIds(List<String> ids) {
        StringBuilder value = new StringBuilder();
        for (String id : ids) {
            value.append(id).append(SEPARATOR);
        }
        SharedPrefs.putString(KEY_PREFERRED_ORG_IDS, value.toString());
    }
}
