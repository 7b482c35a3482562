package epic.mychart.android.library.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.customobjects.ServerError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A request to a web service of the server in use, in the background: an XML body posted to the
 * service, or a GET with path arguments. The answer reaches the callback on the main thread, read
 * into the result class when one is set, else as text; an error status or a failed connection
 * reaches its failure method.
 */
public class CustomAsyncTask<T> extends AsyncTask<Void, Void, Object> {
    /**
     * The versions of the services; each has its XML namespace and its path below the server's
     * web-service URL.
     */
    public enum Namespace {
        MyChart_2010_Service("2010"),
        MyChart_2011_Service("2011"),
        MyChart_2013_Service("2013"),
        MyChart_2017_Service("2017"),
        MyChart_2018_Service("2018"),
        MyChart_2019_Service("2019");

        private final String version;

        Namespace(String version) {
            this.version = version;
        }

        /**
         * For example, MyChart_2019_Service gives "urn:portal:services:2019" and the path suffix
         * "_2019".
         */
        public String getUri() {
            return "urn:portal:services:" + version;
        }

        String getPathSuffix() {
            return "_" + version;
        }
    }

    /**
     * Writes a request body straight to the connection, for bodies too large to hold as a string.
     */
    public interface StreamingRequest {
        void writeRequest(OutputStream stream) throws IOException;
    }

    private final Context context;
    private final String progressMessage;
    private final boolean cancelable;
    private final ResultCallback<T> callback;
    /**
     * Requests go to the 2010 services unless setNamespace is called before executing.
     */
    private Namespace namespace = Namespace.MyChart_2010_Service;
    private boolean showProgress;
    private Class<?> resultClass;
    private String rootTag;
    private ProgressDialog progressDialog;

    private String url;
    private String body;
    private StreamingRequest streamingBody;
    private int userIndex = -1;

    public CustomAsyncTask(Context context, String progressMessage, boolean cancelable, ResultCallback<T> callback) {
        this.context = context;
        this.progressMessage = progressMessage;
        this.cancelable = cancelable;
        this.callback = callback;
        // A dialog needs both a context and a message. The constructors without a message show
        // none unless setShowProgress is called.
        this.showProgress = context != null && progressMessage != null;
    }

    public CustomAsyncTask(Context context, String progressMessage, ResultCallback<T> callback) {
        this(context, progressMessage, true, callback);
    }

    public CustomAsyncTask(Context context, ResultCallback<T> callback) {
        this(context, null, true, callback);
    }

    public CustomAsyncTask(ResultCallback<T> callback) {
        this(null, null, true, callback);
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    /**
     * Whether a progress dialog shows while the request runs; by default it does when a progress
     * message was given.
     */
    public void setShowProgress(boolean showProgress) {
        // Without a context no dialog can be made, so true is ignored then.
        this.showProgress = showProgress && context != null;
    }

    /**
     * Reads the answer into an object of the class (from its root element) instead of handing on
     * the text.
     */
    public void setResultClass(Class<?> resultClass) {
        this.resultClass = resultClass;
    }

    /**
     * Posts the XML body to the service, for the patient at the index of the session's list (-1:
     * the user).
     */
    public void executeRequest(String serviceName, String body, int userIndex) {
        executeRequest(serviceName, body, userIndex, null);
    }

    /**
     * @param overrideUri a full URL to post to instead of the service's; may be null
     */
    public void executeRequest(String serviceName, String body, int userIndex, String overrideUri) {
        // The URL is the Interconnect base, the namespace suffix and the service: with 2019 and a
        // service GetX, base + "_2019/GetX".
        this.url = overrideUri != null ? overrideUri : serviceUrl(serviceName, null);
        this.body = body;
        this.userIndex = userIndex;
        execute();
    }

    public void executeStreaming(String serviceName, StreamingRequest request, int userIndex) {
        this.url = serviceUrl(serviceName, null);
        this.streamingBody = request;
        this.userIndex = userIndex;
        execute();
    }

    /**
     * Gets the service with the arguments as path segments, and reads the answer's rootTag element
     * into the class.
     */
    public void executeGet(String serviceName, String[] arguments, Class<T> type, String rootTag, int userIndex) {
        this.url = serviceUrl(serviceName, arguments);
        this.resultClass = type;
        this.rootTag = rootTag;
        this.userIndex = userIndex;
        execute();
    }

    /**
     * @param overrideUri a full URL to get instead of the service's, the arguments added to it;
     *                    may be null
     */
    public void executeGet(String serviceName, String[] arguments, Class<T> type, String rootTag, String overrideUri) {
        if (overrideUri == null) {
            // Without an override, this is the index overload for the local user.
            executeGet(serviceName, arguments, type, rootTag, SessionStore.getLocalUserIndex());
            return;
        }
        this.url = withArguments(overrideUri, arguments);
        this.resultClass = type;
        this.rootTag = rootTag;
        this.userIndex = SessionStore.getLocalUserIndex();
        execute();
    }

    private String serviceUrl(String serviceName, String[] arguments) {
        String base = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
        return withArguments(base + namespace.getPathSuffix() + "/" + serviceName, arguments);
    }

    private static String withArguments(String url, String[] arguments) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (arguments != null) {
            for (String argument : arguments) {
                // appendPath encodes each argument, so a slash or space in one stays inside its
                // own segment.
                builder.appendPath(argument);
            }
        }
        return builder.build().toString();
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(cancelable);
            if (cancelable) {
                // Cancelling runs onCancelled instead of onPostExecute, so the callback hears
                // neither success nor failure.
                progressDialog.setOnCancelListener(dialog -> cancel(true));
            }
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Void... nothing) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgent());
            connection.setRequestProperty("Accept", "text/xml");
            // The header is added only when a token exists, so requests made without one go
            // unauthenticated.
            String token = TokenUtil.getMyChartToken();
            if (!StringUtils.isNullOrEmpty(token)) {
                connection.setRequestProperty("Authorization", "MyChart " + token);
            }
            connection.setRequestProperty("X-Epic-PatientIndex", String.valueOf(userIndex));
            // Any body makes a POST, and a streaming body takes precedence. Without one the
            // connection stays a GET.
            if (body != null || streamingBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    if (streamingBody != null) {
                        streamingBody.writeRequest(out);
                    } else {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            int status = connection.getResponseCode();
            // Only 2xx counts as success. Any other status becomes a ServerError carrying that
            // status.
            if (status < 200 || status >= 300) {
                return new ServerError(status);
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole answer is gathered before decoding, so a multi-byte UTF-8 character
                // split across buffers still decodes right.
                text = bytes.toString("UTF-8");
            }
            return resultClass == null ? text : XmlParserUtil.parse(text, rootTag, resultClass);
        } catch (IOException | RuntimeException e) {
            return new ServerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        // The dialog is dismissed before the callback runs, so the callback never finds it still
        // showing.
        dismissProgress();
        try {
            if (result instanceof ServerError) {
                callback.onFailure((ServerError) result);
            } else {
                try {
                    // The cast is erased, so a result that isn't a T fails inside onSuccess, where
                    // the catch below hands it to onFailure.
                    callback.onSuccess((T) result);
                } catch (Throwable t) {
                    // An Error thrown by onSuccess is wrapped in a RuntimeException, since
                    // ServerError takes an Exception.
                    callback.onFailure(new ServerError(t instanceof Exception ? (Exception) t : new RuntimeException(t)));
                }
            }
        } catch (Throwable ignored) {
            // a failing failure handler has nobody left to tell
        }
    }

    @Override
    protected void onCancelled() {
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
