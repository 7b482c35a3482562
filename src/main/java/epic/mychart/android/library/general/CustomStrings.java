/*
 * Resolves organization-specific texts: each StringType has a default resource, and the session
 * server's extra strings can override it by constant name. The overrides are parsed once into a
 * cache that all callers share, guarded by the class lock. setEntryName and reload empty the
 * cache, so the next lookup parses the server's current strings again.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts that an organization may word its own way: the organization's extra strings
 * ("NAME=text" each) replace the app's own.
 */
public final class CustomStrings {
    public enum StringType {
        CUSTOMER_SERVICE_HEADER(R.string.wp_customstring_customer_service_header),
        CUST_SVC_TITLE(R.string.wp_customstring_cust_svc_title),
        DIRECT_CANCEL_WORKFLOW_PRE_TEXT(R.string.wp_customstring_direct_cancel_workflow_pre_text),
        GRANTED_PATIENT_ACCESS(R.string.wp_customstring_granted_patient_access),
        LIST_SEPARATOR_PRIMARY(R.string.wp_customstring_list_separator_primary),
        MEDICAL_ADVICE_HEADER(R.string.wp_customstring_medical_advice_header),
        MED_ADVICE_TITLE(R.string.wp_customstring_med_advice_title);

        private final int defaultResId;

        StringType(int defaultResId) {
            this.defaultResId = defaultResId;
        }

        /**
         * valueOf throws IllegalArgumentException when the organization string has no constant of
         * the same name.
         */
        public static StringType getStringType(IPEOrganization.OrganizationCustomString customString) {
            return valueOf(customString.name());
        }
    }

    private static String entryName;
    private static Map<String, String> overrides;

    private CustomStrings() {
    }

    /**
     * The organization whose strings apply.
     */
    public static synchronized void setEntryName(String name) {
        entryName = name;
        // Clearing the cache here makes the next lookup filter by the new name.
        overrides = null;
    }

    /**
     * The id of the organization whose strings apply.
     */
    public static synchronized String getOrgId() {
        return entryName;
    }

    /**
     * Reads the organization's strings again when next asked for.
     */
    public static synchronized void reload() {
        overrides = null;
    }

    public static synchronized String getString(Context context, StringType type) {
        String custom = overrides().get(type.name());
        return custom != null ? custom : context.getString(type.defaultResId);
    }

    /**
     * The string with each "@KEY@" replaced by the key's value.
     */
    public static String getFormattedString(Context context, StringType type, Map<String, String> keyValues) {
        String text = getString(context, type);
        if (keyValues != null) {
            for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                // Each key is replaced everywhere it occurs, in the map's iteration order. A null
                // value removes the placeholder, so "Hi @NAME@" with NAME mapped to null gives "Hi
                // ".
                text = text.replace("@" + entry.getKey() + "@", entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return text;
    }

    /**
     * Reads and fills the shared cache without a lock of its own, so it is only called from the
     * synchronized getString.
     */
    private static Map<String, String> overrides() {
        if (overrides == null) {
            overrides = new HashMap<>();
            WebServer server = SessionStore.getServer();
            // Strings are taken only when no organization is set or the server's entry name
            // matches it; otherwise the cache stays empty until the next reset.
            if (server != null && server.getExtraStrings() != null && (entryName == null || entryName.equals(server.getEntryName()))) {
                for (String entry : server.getExtraStrings()) {
                    int equals = entry.indexOf('=');
                    // Splits at the first '=' and skips lines with no '=' or with nothing before
                    // it. " CUST_SVC_TITLE =Help=Desk" gives key "CUST_SVC_TITLE" and value
                    // "Help=Desk". A later duplicate name replaces the earlier one.
                    if (equals > 0) {
                        overrides.put(entry.substring(0, equals).trim(), entry.substring(equals + 1));
                    }
                }
            }
        }
        return overrides;
    }
}
