package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.SharedPreferences;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * What was synced to the portal for each Google Fit link: per row, the Google Fit data it was
 * read from and when it was last synced. Kept in the app's private GoogleFitDb file.
 */
public final class GoogleFitDb {
    private static final String FILE = "GoogleFitDb";

    private GoogleFitDb() {
    }

    private static SharedPreferences db() {
        return MyChartManager.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Records that the row's readings of the link were synced now, read from that Google Fit
     * data.
     */
    public static void saveRowData(String linkedId, int rowId, String rowName) {
        long now = System.currentTimeMillis();
        // The row's time and the link's time are set to the same moment in one edit. The link's
        // time is therefore never earlier than any row's time.
        db().edit().putString(linkedId + "#" + rowId + "#name", rowName)
                .putLong(linkedId + "#" + rowId + "#synced", now)
                .putLong(linkedId + "#synced", now).apply();
    }

    /**
     * When the row's readings of the link were last synced; 0 if never.
     */
    static long getRowSyncTime(String linkedId, int rowId) {
        // A result of 0 means the row was never synced; any real sync time is greater.
        return db().getLong(linkedId + "#" + rowId + "#synced", 0);
    }

    /**
     * When any readings of the link were last synced; 0 if never.
     */
    static long getSyncTime(String linkedId) {
        return db().getLong(linkedId + "#synced", 0);
    }
}
