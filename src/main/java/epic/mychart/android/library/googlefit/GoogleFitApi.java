package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.TokenUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The calls behind the Google Fit link: Google's token service and Google Fit's data (at the
 * addresses of the app's strings, or of the preferences {@link #PREF_TOKEN_URL} and
 * {@link #PREF_DATA_URL} when set), and the portal's Google Fit services below its web-service
 * URL. Callbacks come on the main thread.
 */
public final class GoogleFitApi {
    public static final String PREF_TOKEN_URL = "GoogleFitApi#tokenUrl";
    public static final String PREF_DATA_URL = "GoogleFitApi#dataUrl";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Told of the tokens for the user's consent.
     */
    public interface TokenCallback {
        void onSucceeded(GoogleFitTokens result);

        void onFailed();
    }

    /**
     * Told of a portal call's result.
     */
    public interface ResultCallback {
        void onSucceeded(String result);

        void onFailed(ServerError error);
    }

    public interface SyncCallback {
        void onSyncComplete(GoogleFitSyncResult result);
    }

    /**
     * Told of the record's Google Fit link.
     */
    public interface InfoCallback {
        void onLoaded(GoogleFitInfo info);

        void onFailed(ServerError error);
    }

    private interface Call<T> {
        T run() throws IOException, JSONException;
    }

    private GoogleFitApi() {
    }

    /**
     * The app's client id at Google, which the portal's server also uses.
     */
    public static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    public static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    /**
     * Whether the server keeps readings that come as two values (blood pressure) in two rows.
     */
    public static boolean isMultiRow() {
        return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.GoogleFitMultiRow);
    }

    /**
     * Trades the server auth code of the user's Google sign-in for tokens.
     */
    public static void requestTokens(final String clientId, final String clientSecret, final String authCode, final TokenCallback callback) {
        final Context context = MyChartManager.applicationContext;
        runAsync(() -> tokens(postForm(url(context, PREF_TOKEN_URL, R.string.wp_google_fit_token_url), "grant_type", "authorization_code",
                "code", authCode, "client_id", clientId, "client_secret", clientSecret), null),
                callback::onSucceeded, error -> callback.onFailed());
    }

    /**
     * A new access token for the refresh token, on the calling thread.
     */
    static GoogleFitTokens refreshTokens(Context context, String clientId, String clientSecret, String refreshToken) throws IOException, JSONException {
        return tokens(postForm(url(context, PREF_TOKEN_URL, R.string.wp_google_fit_token_url), "grant_type", "refresh_token",
                "refresh_token", refreshToken, "client_id", clientId, "client_secret", clientSecret), refreshToken);
    }

    private static GoogleFitTokens tokens(JSONObject answer, String refreshToken) throws JSONException {
        return new GoogleFitTokens(answer.optString("refresh_token", refreshToken), answer.getString("access_token"), answer.getLong("expires_in"));
    }

    /**
     * Google Fit's data set ("{data source id}/datasets/{start}-{end}", in nanoseconds), on the
     * calling thread.
     */
    static JSONObject readFitData(Context context, String accessToken, String dataSet) throws IOException, JSONException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return send(url(context, PREF_DATA_URL, R.string.wp_google_fit_data_url) + dataSet, "application/json", null, headers);
    }

    /**
     * Loads the record's Google Fit link, for this device.
     */
    public static void loadInfo(final InfoCallback callback) {
        runAsync(() -> new GoogleFitInfo(portal("info", new JSONObject().put("DeviceID", AppPreferences.getDeviceId()))),
                callback::onLoaded, callback::onFailed);
    }

    /**
     * Links this device to Google Fit for the record; the result is the link's id.
     */
    public static void requestLinkedId(final ResultCallback callback) {
        runAsync(() -> portal("link", new JSONObject().put("DeviceID", AppPreferences.getDeviceId())).getString("LinkedID"),
                callback::onSucceeded, callback::onFailed);
    }

    /**
     * Removes the device's link; the result is the device's id.
     */
    public static void unlink(final String deviceId, final ResultCallback callback) {
        runAsync(() -> {
            portal("unlink", new JSONObject().put("DeviceID", deviceId));
            return deviceId;
        }, callback::onSucceeded, callback::onFailed);
    }

    /**
     * Syncs from now on with the link and the user's access token, valid for expiresIn seconds.
     */
    public static void enableSync(Context context, String linkedId, String accessToken, long expiresIn) {
        new GoogleFitPrefs(context).saveConnection(linkedId, accessToken, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresIn));
    }

    /**
     * Sends the readings to the portal for the record, each with its row's decimals; blood
     * pressure's second value only where the server keeps it in a row of its own. With wifiOnly,
     * a sync the user did not start waits for Wi-Fi.
     *
     * @param enabledRowNames the kinds of the rows being synced, for the portal's record
     */
    public static void uploadReadings(String serverUrl, String deviceId, String linkedId, boolean multiRow, HashMap<Integer, Integer> decimals,
                                      List<FlowsheetReading> readings, boolean wifiOnly, String enabledRowNames, boolean userInitiated,
                                      final SyncCallback callback) {
        if (wifiOnly && !userInitiated && !isOnWifi()) {
            callback.onSyncComplete(GoogleFitSyncResult.FAILED);
            return;
        }
        try {
            JSONArray values = new JSONArray();
            for (FlowsheetReading reading : readings) {
                int rowId = ((SyncTask.RowReading) reading).getRowId();
                if (!multiRow && rowId == epic.mychart.android.library.trackmyhealth.FlowsheetDataType.DIASTOLIC.getValue()) {
                    continue;
                }
                Integer places = decimals == null ? null : decimals.get(rowId);
                values.put(new JSONObject().put("RowID", rowId).put("Time", reading.getReadingDate().getTime())
                        .put("Value", String.format(Locale.US, "%." + (places == null ? 0 : places) + "f", reading.getReadingValue())));
            }
            final JSONObject body = new JSONObject().put("DeviceID", deviceId).put("LinkedID", linkedId)
                    .put("EnabledRows", enabledRowNames).put("Readings", values);
            final String url = serverUrl + "_2019/googlefit/readings";
            runAsync(() -> "Disconnected".equals(send(url, "application/json", body.toString(), portalHeaders()).optString("Status"))
                    ? GoogleFitSyncResult.DISCONNECTED : GoogleFitSyncResult.SUCCESS, callback::onSyncComplete, error ->
                    callback.onSyncComplete(error.getException() instanceof SocketTimeoutException ? GoogleFitSyncResult.TIMEOUT : GoogleFitSyncResult.FAILED));
        } catch (JSONException e) {
            callback.onSyncComplete(GoogleFitSyncResult.FAILED);
        }
    }

    private static boolean isOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) MyChartManager.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static String url(Context context, String preference, int defaultRes) {
        return SharedPrefs.getStringOrDefault(preference, context.getString(defaultRes));
    }

    private static JSONObject portal(String service, JSONObject body) throws IOException, JSONException {
        return send(MyChartManager.getUrlForWebServices() + "_2019/googlefit/" + service, "application/json", body.toString(), portalHeaders());
    }

    private static HashMap<String, String> portalHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "MyChart " + TokenUtil.getMyChartToken());
        headers.put("X-Epic-PatientIndex", String.valueOf(SessionStore.getLocalUserIndex()));
        return headers;
    }

    private static JSONObject postForm(String url, String... pairs) throws IOException, JSONException {
        Uri.Builder form = new Uri.Builder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.appendQueryParameter(pairs[i], pairs[i + 1]);
        }
        return send(url, "application/x-www-form-urlencoded", form.build().getEncodedQuery(), new HashMap<>());
    }

    /**
     * Posts the body (a GET without one) and reads the JSON answer; an answer other than 2xx is an
     * IOException.
     */
    private static JSONObject send(String url, String contentType, String body, HashMap<String, String> headers) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "application/json");
            for (HashMap.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            String answer = text.toString("UTF-8");
            return StringUtils.isNullOrWhiteSpace(answer) ? new JSONObject() : new JSONObject(answer);
        } finally {
            connection.disconnect();
        }
    }

    private interface Success<T> {
        void on(T result);
    }

    private interface Failure {
        void on(ServerError error);
    }

    private static <T> void runAsync(final Call<T> call, final Success<T> success, final Failure failure) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                T result = call.run();
                main.post(() -> success.on(result));
            } catch (IOException | JSONException | RuntimeException e) {
                main.post(() -> failure.on(new ServerError(e)));
            }
        });
    }
}
