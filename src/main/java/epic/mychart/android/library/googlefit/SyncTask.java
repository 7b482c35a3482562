package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.AsyncTask;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Reads the user's new Google Fit readings of the enabled rows: those since the row's last sync,
 * at most maxSyncDays back, in the rows' units.
 */
public class SyncTask extends AsyncTask<Void, Void, List<FlowsheetReading>> {
    private static final double POUNDS_PER_KILOGRAM = 2.20462;
    private static final double MG_PER_DL_PER_MMOL_PER_L = 18.0;

    /**
     * Told what the read found.
     */
    public interface Listener {
        /**
         * Nothing new was found, or Google Fit could not be read.
         */
        void onNoNewData();

        /**
         * @param rowNames each row that has readings, with the Google Fit data they were read from
         */
        void onReadingsReady(List<FlowsheetReading> readings, Map<Integer, String> rowNames);
    }

    /**
     * A reading of Google Fit, for its row.
     */
    static final class RowReading extends FlowsheetReading {
        private final int rowId;

        RowReading(int rowId, Date date, double value) {
            super(date, value);
            this.rowId = rowId;
        }

        int getRowId() {
            return rowId;
        }
    }

    private final Context context;
    private final String linkedId;
    private final String refreshToken;
    private final String clientId;
    private final String clientSecret;
    private final int maxSyncDays;
    private final int[] enabledRows;
    private final HashMap<Integer, String> weightUnits;
    private final Date endTime;
    private final Listener listener;
    private final Map<Integer, String> rowNames = new HashMap<>();

    /**
     * @param endTime the end of the readings to read; null for now
     */
    public SyncTask(Context context, String linkedId, String refreshToken, String clientId, String clientSecret, int maxSyncDays,
                    int[] enabledRows, HashMap<Integer, String> weightUnits, Date endTime, Listener listener) {
        this.context = context.getApplicationContext();
        this.linkedId = linkedId;
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.maxSyncDays = maxSyncDays;
        this.enabledRows = enabledRows == null ? new int[0] : enabledRows;
        this.weightUnits = weightUnits == null ? new HashMap<>() : weightUnits;
        this.endTime = endTime;
        this.listener = listener;
    }

    /**
     * When the row's readings of the link were last synced; 0 if never.
     */
    public static long getLastRowSyncTime(String linkedId, int rowId) {
        return GoogleFitDb.getRowSyncTime(linkedId, rowId);
    }

    /**
     * When the link's readings were last synced; 0 if never.
     */
    public static long getLastSyncTime(String linkedId) {
        return GoogleFitDb.getSyncTime(linkedId);
    }

    @Override
    protected List<FlowsheetReading> doInBackground(Void... nothing) {
        List<FlowsheetReading> readings = new ArrayList<>();
        try {
            GoogleFitPrefs prefs = new GoogleFitPrefs(context);
            String accessToken = prefs.getAccessToken();
            if (accessToken == null) {
                GoogleFitTokens tokens = GoogleFitApi.refreshTokens(context, clientId, clientSecret, refreshToken);
                accessToken = tokens.getAccessToken();
                prefs.saveAccessToken(accessToken, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(tokens.getExpiresIn()));
            }
            long end = endTime == null ? System.currentTimeMillis() : endTime.getTime();
            for (int rowId : enabledRows) {
                FlowsheetDataType type = FlowsheetDataType.toDataType(rowId);
                String dataType = dataTypeName(type);
                if (dataType == null || type == FlowsheetDataType.DIASTOLIC) {
                    continue;
                }
                long start = Math.max(getLastRowSyncTime(linkedId, rowId), end - TimeUnit.DAYS.toMillis(maxSyncDays));
                for (JSONObject point : readPoints(accessToken, dataType, start, end)) {
                    JSONArray values = point.getJSONArray("value");
                    Date date = new Date(TimeUnit.NANOSECONDS.toMillis(point.getLong("startTimeNanos")));
                    addReading(readings, rowId, dataType, date, convert(type, rowId, values.getJSONObject(0).getDouble("fpVal")));
                    if (type == FlowsheetDataType.SYSTOLIC && contains(FlowsheetDataType.DIASTOLIC.getValue())) {
                        addReading(readings, FlowsheetDataType.DIASTOLIC.getValue(), dataType, date, values.getJSONObject(1).getDouble("fpVal"));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            readings.clear();
        }
        return readings;
    }

    @Override
    protected void onPostExecute(List<FlowsheetReading> readings) {
        if (readings.isEmpty()) {
            listener.onNoNewData();
        } else {
            listener.onReadingsReady(readings, rowNames);
        }
    }

    private void addReading(List<FlowsheetReading> readings, int rowId, String dataType, Date date, double value) {
        readings.add(new RowReading(rowId, date, value));
        rowNames.put(rowId, dataType);
    }

    /**
     * Google Fit's points of the data type in the time range, each reading as it was recorded (the
     * data set of Google's merged source of the type).
     */
    private List<JSONObject> readPoints(String accessToken, String dataType, long start, long end) throws IOException, JSONException {
        String source = dataType.equals("com.google.weight") ? "merge_weight"
                : dataType.equals("com.google.heart_rate.bpm") ? "merge_heart_rate_bpm" : "merged";
        JSONObject answer = GoogleFitApi.readFitData(context, accessToken, "derived:" + dataType + ":com.google.android.gms:" + source
                + "/datasets/" + TimeUnit.MILLISECONDS.toNanos(start) + "-" + TimeUnit.MILLISECONDS.toNanos(end));
        List<JSONObject> points = new ArrayList<>();
        JSONArray found = answer.optJSONArray("point");
        for (int p = 0; found != null && p < found.length(); p++) {
            points.add(found.getJSONObject(p));
        }
        return points;
    }

    private double convert(FlowsheetDataType type, int rowId, double value) {
        if (type == FlowsheetDataType.WEIGHT && "lb".equalsIgnoreCase(weightUnits.get(rowId))) {
            return value * POUNDS_PER_KILOGRAM;
        }
        if (type == FlowsheetDataType.GLUCOSE) {
            return value * MG_PER_DL_PER_MMOL_PER_L;
        }
        return value;
    }

    private boolean contains(int rowId) {
        for (int row : enabledRows) {
            if (row == rowId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Google Fit data that the kind of row is read from; null for kinds that Google Fit lacks.
     */
    private static String dataTypeName(FlowsheetDataType type) {
        switch (type) {
            case WEIGHT:
                return "com.google.weight";
            case SYSTOLIC:
            case DIASTOLIC:
                return "com.google.blood_pressure";
            case PULSE:
                return "com.google.heart_rate.bpm";
            case GLUCOSE:
                return "com.google.blood_glucose";
            default:
                return null;
        }
    }
}
