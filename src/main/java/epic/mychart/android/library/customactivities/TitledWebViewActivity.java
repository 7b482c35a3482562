package epic.mychart.android.library.customactivities;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceRegistrar;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.location.LocationHelper;
import epic.mychart.android.library.location.LocationSettingsHelper;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ServerSettings;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.webapp.WebAppHeaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * A general purpose activity for viewing a web page.
 * You may want to consider extending this class, instead of implementing it on your own.
 */
public class TitledWebViewActivity extends TitledMyChartActivity implements LocationListener, FileUtil.FileChooserTypeSelectionListener, LocationSettingsHelper.LocationSettingsListener
{
    protected static final String EXTRA_TITLE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title";
    protected static final String EXTRA_BUTTON = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button";
    private static final String STATE_BASE_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl";
    private static final String STATE_OUT_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl";
    private static final String STATE_DID_LOAD_ONCE = "epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce";
    private static final String STATE_ALLOWED_HOSTS = "epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts";
    private static final String STATE_POST_DATA = "epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata";
    private static final String EXTRA_ALLOWED_HOSTS = "titled web allowed hosts";
    private static final String EXTRA_URL = "titled web url";
    private static final String EXTRA_POST_DATA = "titled web post data";
    private static final int PDF_VIEWER_REQUEST_CODE = 1999;
    private static final int LOCATION_SETTINGS_REQUEST_CODE = 999;

    /**
     * Base URL to launch.
     */
    protected String baseUrl;

    /**
     * URL to attempt launching, if the WebView does not detect it
     */
    protected String outUrl;

    /**
     * Type of button shown in the options menu.
     */
    protected int buttonType;

    /**
     * Checks if any content has loaded within a WebView. Used for determining
     * if finish should be called when the activity is started/resumed
     */
    protected boolean didLoadOnce = false;

    /**
     * List of server hosts to open in a browser.
     *
     * If null, only hosts that WebUtil treats as external and URLs with a ".txt" suffix
     * will open in a browser
     */
    protected ArrayList<String> allowedHosts = null;

    /**
     * Data to post to the base URL. If empty, the URL is loaded with a GET request.
     */
    protected String postData = null;

    /***
     * Title of the activity.
     */
    protected String pageTitle = null;

    /**
     * The origin for geolocation
     */
    protected String geoOrigin = null;
    /**
     * The callback for the geolocation request.
     */
    protected GeolocationPermissions.Callback geoCallback = null;

    /**
     * The web view, initialized in {@link TitledWebViewActivity#setupViews()}.
     */
    protected WebView webView = null;

    /**
     * The type of caching to use with all views created by this activity. Valid values
     * are the follow:
     * <ul>
     *  <li>{@link WebSettings#LOAD_CACHE_ELSE_NETWORK}
     *  <li>{@link WebSettings#LOAD_CACHE_ONLY}
     *  <li>{@link WebSettings#LOAD_DEFAULT}
     *  <li>{@link WebSettings#LOAD_NORMAL}
     *  <li>{@link WebSettings#LOAD_NO_CACHE}
     * </ul>
     *
     * LOAD_NO_CACHE is the default.
     */
    private int cacheMode = WebSettings.LOAD_NO_CACHE;

    protected LocationManager locationManager = null;
    protected boolean locationEnabled = false;
    private boolean permissionHandled = false;

    /**
     * Callback when the user chooses a file to return to the webview.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Accept types that the webview expects when finished. Used for verifying
     * that we can actually return the expected object to the calling entity.
     */
    private String[] acceptTypes;

    /**
     * The camera image location Uri. For {@link FileChooserType#ImageTaker} types, we pass this
     * Uri to the taker for saving to disk.
     */
    private Uri cameraImageUri;

    /** The HttpURLConnection used to check for pdf or html content type in shouldInterceptRequest(). */
    private HttpURLConnection pdfConnection;

    /**
     * Stops the FileChooser, restores control of the WebView control to the webpage,
     * and clears our data store variables.
     */
    private void cancelFileChooser() {
        // WebView requires every onShowFileChooser callback to receive a value. An empty array
        // releases the page's input so it can open the chooser again.
        if(filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
        acceptTypes = null;
    }

    /**
     * Gets the best location provider for a location update
     * @param locationManager The LocationManager
     * @return The best location provider
     */
    private String getBestLocationProvider(LocationManager locationManager) {
        // The criteria ask for low power, no cost and coarse accuracy, with no need for speed,
        // altitude or bearing. Passing true means only enabled providers are considered.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setCostAllowed(false);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Issues a HEAD request to a remote host and returns the content type
     * @param uri The url to send the HEAD request to
     * @return The content type (as a string) of the request, or null
     */
    private String getRemoteContentType(Uri uri) {
        HttpURLConnection connection = null;
        String contentType = null;
        try {
            URL url = new URL(uri.toString());
            // This is a blocking network call. It is only reached from shouldInterceptRequest,
            // which runs off the main thread.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();

            // Any status other than 200 returns null, including redirects, because
            // HttpURLConnection follows a redirect only within the same protocol. A null result
            // makes the caller leave the request to the WebView.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                contentType = connection.getContentType();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return contentType;
    }

    /**
     * Intercepts HTML or PDF requests and handles them natively. This method is called
     * on a background thread and does not execute on the main thread
     * @param request The request
     * @return The WebResourceResponse, if the request is not HTML or PDF, returns null
     */
    private WebResourceResponse interceptHtmlOrPdf(WebResourceRequest request) {
        Uri requestUri = request.getUrl();

        // First thing to check: the request URL itself
        String lcUri = requestUri.toString().toLowerCase();

        // Only blob-file and ".pdf" URLs cost an extra HEAD round trip. Every other request
        // returns null at once and loads normally.
        if(lcUri.contains("webblobfile.asp?") || lcUri.contains(".pdf")) {
            // Handle it locally
            String contentType = getRemoteContentType(requestUri);

            // If the content type is null, let the WebView deal with it.
            // Do the same for anything that isn't PDF or HTML
            if(contentType == null) {
                return null;
            } else if(isPdfMimeType(contentType)) {
                // Return an empty response so the WebView can't attempt to display it
                return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
            } else if(isHtmlMimeType(contentType)) {
                // For safety, disconnect the current connection
                if(pdfConnection != null) {
                    pdfConnection.disconnect();
                }

                // On a non-200 status or an IOException, the connection stays in pdfConnection and
                // null is returned, so the WebView loads the URL itself.
                try {
                    URL url = new URL(request.getUrl().toString());
                    pdfConnection = (HttpURLConnection) url.openConnection();
                    pdfConnection.setRequestMethod("GET");
                    pdfConnection.connect();

                    if(pdfConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Return a stream from this connection to the WebView
                        return new WebResourceResponse(contentType, null, pdfConnection.getInputStream());
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private boolean isHtmlMimeType(String mimeType) {
        return mimeType != null &&
                mimeType.equalsIgnoreCase("text/html");
    }

    private boolean isPdfMimeType(String mimeType) {
        return mimeType != null &&
                mimeType.equalsIgnoreCase("application/pdf");
    }

    /**
     * Determines if the WebResourceRequest host matches with the host of the base URL
     * @param request WebResourceRequest containing the URL that wants to open
     * @return True if the hosts match, false otherwise, including exceptional cases
     */
    private boolean isSameHost(WebResourceRequest request) {
        if(request == null) return false;
        if(request.getUrl() == null) return false;
        if(request.getUrl().getHost() == null) return false;

        // Host comparison ignores case. If baseUrl has no host, the result is false, so nothing is
        // intercepted.
        return request.getUrl().getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost());
    }

    /**
     * Common static creator method used for consistency across applications.
     *
     * @param context An active context to launch this activity from
     * @param url     The URL to launch
     * @param hosts   Hosts that the activity should open in a browser, or null
     * @return An intent to open your activity. Null if invalid data is passed in
     */
    public static Intent createIntent(Context context, String url, ArrayList<String> hosts) {
        if (context == null || StringUtils.isNullOrEmpty(url)) return null;

        // Get the intent and set the basic data
        Intent intent = new Intent(context, TitledWebViewActivity.class);
        // Intents built here always show the Close button, which is type 1.
        intent.putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_BUTTON, 1);

        // Shove the allowed hosts in as an extra
        if (hosts != null) {
            intent.putExtra(EXTRA_ALLOWED_HOSTS, hosts);
        }

        return intent;
    }

    /**
     * Stores the file callback and launches the FileChooser type selection.
     * @param filePathCallback The callback we need to use when the Intent launches completely
     * @param acceptTypes The types that we accept. If this array is empty or null, we will
     *                    not continue the file chooser process
     * @return True if we could continue the file chooser process, false if we could not
     */
    private boolean startFileChooser(ValueCallback<Uri[]> filePathCallback, String[] acceptTypes) {
        // Returning false for null or empty accept types tells the WebView that no chooser was
        // shown. The WebView keeps control, and the callback is not kept.
        if(acceptTypes != null && acceptTypes.length != 0) {
            this.filePathCallback = filePathCallback;

            // Get the accept types
            this.acceptTypes = acceptTypes;

            Set<FileChooserType> chooserOptions = FileUtil.getFileChooserTypes(acceptTypes);

            // True is still returned when no chooser type matches. In that case the stored
            // callback is answered only when cancelFileChooser or a later result clears it.
            if(chooserOptions.isEmpty()) {
                Toast.makeText(this, R.string.wp_no_attachment_allowed_error, Toast.LENGTH_SHORT).show();
            }
            else {
                FileUtil.showFileChooserTypeSelection(this, chooserOptions);
            }
            return true;
        }

        return false;
    }

    @SuppressLint({"MissingPermission"})
    @Override
    public void requestLocationForGeolocation()
    {
        try {
            if (geoCallback == null || geoOrigin == null) return;

            // User should've gotten a prompt, so might as well allow this origin
            geoCallback.invoke(geoOrigin, true, false);

            // Try to get a location provider
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            String provider = getBestLocationProvider(locationManager);

            // Can we get a last-known location?
            Location location = locationManager.getLastKnownLocation(provider);

            if (location == null) {
                // Attempt to get updated location
                locationManager.requestSingleUpdate(provider, this, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called when the device's location settings result is returned.
     * @param result The result of successfully/unsuccessfully changing the device's location settings.
     */
    @Override
    public void onLocationSettingsResult(Result result) {
        // The status from the settings result is always passed to startResolutionForResult. The
        // outcome comes back to onActivityResult under LOCATION_SETTINGS_REQUEST_CODE, which
        // retries on RESULT_OK and denies on RESULT_CANCELED.
        Status status = result.getStatus();
        try {
            // Ask the user to resolve the location settings
            status.startResolutionForResult(this, LOCATION_SETTINGS_REQUEST_CODE);
        } catch (IntentSender.SendIntentException ex) {
            // Do the location failure
            onGeolocationDenied();
        }
    }


    //region MyChartActivity Methods

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_web_view_with_toolbar;
    }

    @Override
    public void onCancelled()
    {
        cancelFileChooser();
    }

    @Override
    public void onGeolocationDenied()
    {
        if(geoCallback != null && geoOrigin != null) {
            geoCallback.invoke(geoOrigin, false, false);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
    {
        super.onOffsetChanged(appBarLayout, offset);

        if (webView != null && appBarLayout != null) {
            //Because this is a single view we're setting the bottom margin to the height of the appBarLayout when collapsed.
            ViewGroup.MarginLayoutParams webViewMargin = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            // The bottom margin is the app bar's height plus the offset, which is zero or
            // negative. For example, a 56px bar fully collapsed to -56 gives a margin of 0, and
            // fully expanded gives 56.
            webViewMargin.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + offset);
            webView.requestLayout();
        }
    }

    /**
     * Called when finish later is selected. Override this method for specific functionality
     */
    protected void finishLater() {
        finish();
    }

    /**
     * Called when close is selected. Override this method for specific functionality
     */
    protected void closeWebView() {
        finish();
    }

    @Override
    public void onStopWebView() {
        // Clear the pending external URL
        outUrl = "";

        // Finish the activity if nothing has loaded
        if (!didLoadOnce) {
            finish();
        }
    }

    @Override
    protected void onExitWebView() {
        // Clear the pending external URL
        outUrl = "";

        // With nothing ever loaded, the activity has nothing to show, so leaving the dialog closes
        // it.
        if (!didLoadOnce) finish();
    }

    /**
     * Displays a server error message and finishes the activity
     */
    protected void showServerErrorAndFinish() {
        Toast.makeText(TitledWebViewActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * @see MyChartActivity#saveState(Bundle)
     */
    @Override
    protected void saveState(Bundle outState)
    {
        outState.putString(STATE_BASE_URL, baseUrl);
        outState.putString(STATE_OUT_URL, outUrl);
        outState.putBoolean(STATE_DID_LOAD_ONCE, didLoadOnce);

        if (postData != null) {
            outState.putString(STATE_POST_DATA, postData);
        }

        // allowedHosts is stored even when null, so a restore gives back null and the default
        // external-host rules.
        outState.putSerializable(STATE_ALLOWED_HOSTS, allowedHosts);
    }

    /**
     * Reads and sets values from the intent
     * @param intent The intent to get values from. Only collects extras from this
     *               endpoint
     */
    protected void readIntentExtras(Intent intent)
    {
        // Start with the URL
        baseUrl = ServerSettings.formatUrl(intent.getStringExtra(EXTRA_URL));
        pageTitle = intent.getStringExtra(EXTRA_TITLE);
        buttonType = intent.getIntExtra(EXTRA_BUTTON, 0);

        // Check for any allowed hosts as well
        ArrayList<String> hosts = intent.getStringArrayListExtra(EXTRA_ALLOWED_HOSTS);
        // An empty list is treated like no list, which leaves allowedHosts null.
        if (hosts != null && !hosts.isEmpty()) {
            allowedHosts = new ArrayList<>(hosts.size());
            allowedHosts.addAll(hosts);
        }

        // Check for post data
        postData = intent.getStringExtra(EXTRA_POST_DATA);
    }

    @Override
    protected void setupViews()
    {
        // Since we need a valid URL, check for integrity here
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            // There is no return here, so a null or empty baseUrl keeps going into isExternalUrl
            // and loadUrl even while the activity is finishing.
            finish();
        }

        // Verify that we don't already know that they want to open someplace else
        if (WebUtil.isExternalUrl(baseUrl, allowedHosts)) {
            outUrl = baseUrl;

            // Ask the user to open the requested re-direct
            showAlertDialog(
                    R.string.wp_web_gotobrowser,
                    0,
                    R.string.wp_web_yes,
                    R.string.wp_web_no,
                    baseUrl,
                    getString(R.string.app_name)
            );
            return;
        }

        if (!StringUtils.isNullOrEmpty(pageTitle)) {
            setTitle(pageTitle);
        }

        // Get the web view
        webView = (WebView) this.findViewById(R.id.WebView_WebView);
        WebSettings wvs = webView.getSettings();

        // Set up the appropriate settings based on the API
        wvs.setJavaScriptEnabled(isJavaScriptEnabled());

        // View settings (zoom, etc.)
        wvs.setBuiltInZoomControls(isZoomControlsEnabled());
        wvs.setDisplayZoomControls(false);

        // Allows for loading of mixed content (http, https)
        wvs.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Enable DOM storage
        wvs.setDomStorageEnabled(true);

        // Allow audio/video to play automatically.
        wvs.setMediaPlaybackRequiresUserGesture(false);

        // Apply the cache mode
        setCacheMode(cacheMode);

        // Set the WebViewClient to implement the various overridable methods
        WebViewClient client = createWebViewClient();
        if(client != null) {
            webView.setWebViewClient(client);
        }

        // Set the WebChromeClient to implement the various overridable methods
        WebChromeClient chromeClient = createChromeClient();
        if(chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }

        // Load the full URL -- we don't care if it's already been encoded.
        if (StringUtils.isNullOrEmpty(postData)) {
            webView.loadUrl(baseUrl, WebAppHeaders.getHeaders());
        } else {
            webView.postUrl(baseUrl, postData.getBytes());
        }

        // Add handling to the web view to pop the app bar in and out of view.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                final ViewTreeObserver webViewObserver = webView.getViewTreeObserver();
                // The listener removes itself on the first layout pass, so the scroll listener
                // below is registered only once.
                webViewObserver.removeOnGlobalLayoutListener(this);
                webViewObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged()
                    {
                        // Abort if the app bar hasn't been created yet.
                        if (appBarLayout != null && toolbar != null) {
                            // Scrolling down collapses the app bar. This Listener is called with a y scroll value of 0 on start.
                            final int dy = webView.getScrollY();
                            // The bar is only ever collapsed here, never expanded, and
                            // isAppBarCollapsed guards against repeating the collapse on every
                            // scroll event. dy is computed but unused.
                            if (webView.getScrollY() > 0 && !isAppBarCollapsed) {
                                isAppBarCollapsed = true;
                                appBarLayout.setExpanded(false, true);
                            }
                        }
                    }
                });
            }
        });

        findViewById(R.id.Loading_Container);
    }

    /**
     * Handles shouldOverrideUrlLoading
     * @param view Reference to the WebView
     * @param url URL that may be overridden
     * @return True if we are going to override the url. False otherwise
     */
    protected boolean handleUrlOverride(WebView view, String url)
    {
        // Parse the URL so we can see what it is
        Uri uri = Uri.parse(url);
        if (uri != null) {
            // Determine the protocol of the url - we need non-http, non-https UrlProtocols
            String protocol = uri.getScheme();
            // Any scheme other than http or https, including a missing one, is always consumed: an
            // "epichttp" prefix goes to the deep-link manager, and anything else is handed to the
            // system.
            if(protocol == null || (!protocol.equals("http") && !protocol.equals("https"))) {
                // a deep link should return and be consumed, else attempt to open with external intent.
                if (protocol != null && protocol.startsWith("epichttp")) {
                    IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager,
                            IDeepLinkComponentAPI.class);
                    // The deep-link API is used without a null check, so that component must be
                    // registered for the key.
                    deepLinkManager.handleDeepLink(view.getContext(), url, null, null);
                    return true;
                } else {
                    uri = UrlUtil.cleanUri(uri, null);
                    AppLauncher.launchUri(this, uri, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                    return true;
                }
            } else {

                // An external or ".txt" URL is held in outUrl and confirmed through a dialog
                // before it leaves the app.
                if (shouldOpenExternally(url)) {
                    // We need to redirect, let the passed-in parameter handle it for us
                    outUrl = url;

                    // Ask the user to open this in the browser
                    showAlertDialog(
                            R.string.wp_web_gotobrowser,
                            0,
                            R.string.wp_web_yes,
                            R.string.wp_web_no,
                            url,
                            getString(R.string.app_name)
                    );

                    return true;
                }

                if (handlePdfUri(uri)) {
                    return true;
                }
            }
        }

        // Default to not handling this if we made it here
        didLoadOnce = true;
        return false;
    }

    /**
     * Called when onPageFinished is called
     * @param view WebView that is done loading
     * @param url URL that was loading
     */
    protected void onWebPageFinished(WebView view, String url)
    {
        didLoadOnce = true;
    }

    protected void onWebProgressChanged(WebView view, int progress) {}

    protected void onWebPageStarted(WebView view, String url, Bitmap fav) {}

    protected void onWebError(WebView view, int errorCode, String description, String failingUrl) {}

    protected void onWebHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {}

    protected void onWebSslError(WebView view, SslErrorHandler handler, SslError error) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(AppLauncher.isSessionActive()) {
            // Results are ignored when no session is active.
            if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
                switch (resultCode) {
                    case RESULT_OK:
                        // Retry obtaining the location
                        requestLocationForGeolocation();
                        break;
                    case RESULT_CANCELED:
                        onGeolocationDenied();
                        break;
                }
            } else if(requestCode == PDF_VIEWER_REQUEST_CODE) {
                // Finish the activity
                finish();
            }
        }
    }

    /**
     * If we can go back, do that. Otherwise, do the default
     */
    @Override
    public void onBackPressed()
    {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Grab the stuff
            readIntentExtras(intent);
        }
    }

    /**
     * Creates the menu options for this activity based on the button type. Override this
     * to add/remove your own options.
     * @param menu Reference to the menu to be modified
     * @return The result of the superclass implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (isMenuEnabled()) {
            // We need to do edge processing based on what button type we are
            switch(buttonType) {
                case 1:
                    // Close
                    if (menu.findItem(R.id.wp_webview_close) == null)
                        getMenuInflater().inflate(R.menu.wp_web_view_close, menu);
                    break;
                case 2:
                    // FinishLater
                    if (menu.findItem(R.id.wp_webview_finishlater) == null)
                        getMenuInflater().inflate(R.menu.wp_web_view_finish_later, menu);
                    break;
                case 3:
                    // Help
                    if (menu.findItem(R.id.wp_webview_help) == null)
                        getMenuInflater().inflate(R.menu.wp_web_view_help, menu);
                    break;
                case 4:
                    if (menu.findItem(R.id.wp_webview_back) == null)
                        getMenuInflater().inflate(R.menu.wp_web_view_back, menu);
                    break;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // DeviceUtil is told only when the activity is really finishing, not when it is destroyed
        // for a configuration change.
        if (isFinishing()) {
            DeviceUtil.onActivityFinishing(TitledWebViewActivity.this);
        }

        super.onDestroy();

        // Ensure that things are cleaned up
        if(webView != null) {
            // The WebView is stopped and destroyed after super.onDestroy, so that its resources
            // are released even when the activity is recreated.
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.wp_webview_close) {
            // They want to close
            closeWebView();
        }
        else if (id == R.id.wp_webview_finishlater) {
            // Finish later
            finishLater();
        }
        else if (id == R.id.wp_webview_help) {
            onHelpRequested();
        }
        else if (id == R.id.wp_webview_back) {
            onBackPressed();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        // Handled items also fall through to the superclass, so the result comes from the
        // superclass for every item.
        return super.onOptionsItemSelected(item);
    }

    protected void onHelpRequested() {}

    /***
     * @see MyChartActivity#onRequestPermissionsResult(int, String[], int[]) 
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UserContext userContext = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        if(userContext != null) {
            FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, userContext);
        }
    }

    /**
     * Request focus on the WebView if the user taps outside of the WebView's view frame.
     * @param event The MotionEvent that triggered this event.
     * @return The TouchEvent boolean for handling the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Both the down and up touch events are consumed, and focus goes back to the
                // WebView on the UI thread.
                runOnUiThread(() -> {
                    if(webView != null) {
                        webView.requestFocus();
                    }
                });
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }


    @Override
    public void onLocationReceived(Location location) {}

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onFileChooserTypeSelected(FileChooserType fileChooserType) {
        // Shouldn't happen, but let's be safe here
        if(fileChooserType == null) return;

        // Create the new intent
        Intent intent = null;
        switch (fileChooserType) {
            case ImageTaker: {
                // First generate the Uri for the image file so we can pass it to the image
                // taker for saving.
                Uri newImageFileUri = FileUtil.createImageUri(this);
                // cameraImageUri is stored before the intent is built, because the camera writes
                // to this Uri and onActivityResultReceived reads it back from here rather than from the
                // result intent.
                cameraImageUri = newImageFileUri;
                if(newImageFileUri != null) {
                    intent = FileUtil.getImageCaptureIntent(this, newImageFileUri);
                } else {
                    cancelFileChooser();
                    return;
                }
                break;
            }
            case ImageChooser:
                intent = FileUtil.getImageChooserIntent(acceptTypes);
                break;
            case VideoTaker:
                intent = FileUtil.getVideoCaptureIntent();
                break;
            case VideoChooser:
                intent = FileUtil.getVideoChooserIntent(acceptTypes);
                break;
            case FileChooser:
                intent = FileUtil.getFileChooserIntent();
                break;
        }

        // Show it if we made it.
        if(intent != null) {
            try {
                // The request code is the chooser type's value, and onActivityResultReceived maps it
                // back with FileChooserType.fromValue. A failed launch leaves the stored callback
                // pending.
                startActivityForResult(intent, fileChooserType.getValue());
            } catch (Exception e) {
                //No need for any special exception handling other than preventing a crash.
            }
        }
    }

    @Override
    protected void restoreState(Bundle savedState)
    {
        baseUrl = savedState.getString(STATE_BASE_URL);
        outUrl = savedState.getString(STATE_OUT_URL);
        didLoadOnce = savedState.getBoolean(STATE_DID_LOAD_ONCE);
        postData = savedState.getString(STATE_POST_DATA);
        allowedHosts = (ArrayList<String>)savedState.getSerializable(STATE_ALLOWED_HOSTS);
    }

    public void requestGeolocationPermission(MyChartActivity activity, final String origin, final GeolocationPermissions.Callback callback)
    {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        final PermissionUtil.PermissionCallback permissionCallback = new PermissionUtil.PermissionCallback() {
            @Override
            public void onDenied() {
                // A denial or retry answers the page with allow false and remember false. A
                // dismissal leaves the page's geolocation request unanswered.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onRetry() {
                callback.invoke(origin, false, false);
            }

            @Override
            public void onGranted() {
                // The callback and origin are stored only on grant. requestLocationForGeolocation
                // and onGeolocationDenied do nothing while either one is null.
                geoCallback = callback;
                geoOrigin = origin;

                // Go ahead and prompt for the phone's location service
                if (DeviceRegistrar.checkLocationServices(TitledWebViewActivity.this, true)) {
                    LocationHelper.getInstance(TitledWebViewActivity.this).requestLocationSettings(TitledWebViewActivity.this);
                }
            }

            @Override
            public void onDismissed() {

            }
        };
        PermissionUtil.requestPermissions(activity, permissions,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0, permissionCallback);
    }

    @Override
    public void openInExternalBrowser()
    {
        // Launch it, then finish us
        WebUtil.openInBrowser(TitledWebViewActivity.this, outUrl);

        outUrl = "";

        // Close out the activity, if nothing was loaded
        if (!didLoadOnce) finish();
    }

    @Override
    protected void loadData() {}

    @Override
    protected void onDataLoaded() {}

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean restoreRetainedState(Object state) {
        return false;
    }

    //endregion

    //region Utility Methods

    /**
     * Indicates whether JavaScript should be enabled in the WebView.
     * @return True to enable JavaScript, false to prevent it. The base implementation returns true.
     */
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    /**
     * Indicates whether zoom controls should be enabled in the WebView.
     * @return True to enable zoom controls, false to prevent it. The base implementation returns true.
     */
    protected boolean isZoomControlsEnabled() {
        return true;
    }

    /**
     * Indicates whether the menu is enabled. If true (default), the menu is determined by the button type.
     * @return True if the menu is enabled, false otherwise. Defaults to true.
     */
    protected boolean isMenuEnabled() {
        return true;
    }

    protected void setCacheMode(int mode) {
        cacheMode = mode;

        if(webView != null) {
            webView.getSettings().setCacheMode(cacheMode);
        }
    }

    /**
     * Opens URLs ending in ".pdf" in the native PDF viewer.
     * @param uri The URI to check
     * @return True if the PDF viewer was launched
     */
    protected boolean handlePdfUri(Uri uri) {
        String lc = uri.toString().toLowerCase();
        // The check is a suffix match only, so a URL with a query after ".pdf" still loads in the
        // WebView. The viewer is started without waiting for a result.
        if(lc.endsWith(".pdf")) {
            PdfFragment fragment = PdfFragment.newInstance(uri, null, true);
            Intent i = ComponentActivity.makeIntent(getBaseContext(), fragment);

            startActivity(i);
            return true;
        }

        return false;
    }

    protected boolean shouldOpenExternally(String url) {
        // We need to redirect, let the passed-in parameter handle it for us
        return WebUtil.isExternalUrl(url, allowedHosts) ||
                // ALWAYS open text files in an external app
                url.toLowerCase().endsWith(".txt");
    }

    //endregion

    //region WebViewClient and WebChromeClient

    protected WebChromeClient createChromeClient()
    {
        return new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);

                // When a script closes the window, this activity finishes.
                finish();
            }

            /**
             * Prompts the user to allow or deny geolocation services
             * @param origin The origin for geolocation services
             * @param c The callback for the prompt. We dismiss the dialog by calling callback.invoke(origin, allow, remember)
             */
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback c) {

                requestGeolocationPermission(TitledWebViewActivity.this, origin, c);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request)
            {
                // The web request is answered only once, whichever way the permission prompt ends.
                permissionHandled = false;
                // Only permissions never requested before are prompted for. The request object
                // must get exactly one answer.
                PermissionUtil.requestNeverRequestedPermissions(
                        TitledWebViewActivity.this,
                        request.getResources(),
                        new PermissionUtil.PermissionCallback() {
                            @Override
                            public void onDenied() {
                                if(!permissionHandled) {
                                    request.deny();
                                }
                                permissionHandled = true;
                            }

                            @Override
                            public void onRetry() {
                                if(!permissionHandled) {
                                    request.deny();
                                }
                                permissionHandled = true;
                            }

                            @Override
                            public void onDismissed() {
                                if(!permissionHandled) {
                                    request.deny();
                                }
                                permissionHandled = true;
                            }

                            @Override
                            public void onGranted() {
                                if(!permissionHandled) {
                                    PermissionUtil.grantWebPermissionRequest(TitledWebViewActivity.this, request);
                                }
                                permissionHandled = true;
                            }
                        }
                );
            }

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                onWebProgressChanged(view, progress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

                // Change from default icon to favicon
                if (actionBar != null) {
                    // This turns the page's favicon into the action bar icon.
                    actionBar.setIcon(new BitmapDrawable(getResources(), icon));
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Update this activity if necessary
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && 
                    (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable"))) {
                    showServerErrorAndFinish();
                }
                else if (StringUtils.isNullOrEmpty(pageTitle)) {
                    // Use the default title
                    setTitle(title);
                }
            }

            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams)
            {
                return startFileChooser(filePathCallback, fileChooserParams.getAcceptTypes());
            }
        };
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data)
    {
        // An unknown request code gives a null type, which cancels the chooser, just as any result
        // other than RESULT_OK does.
        FileChooserType choosersType = FileChooserType.fromValue(requestCode);
        Uri resultUri = null;

        if(choosersType != null && resultCode == RESULT_OK) {
            // If no callback is pending, a toast is shown and nothing else changes.
            if(filePathCallback == null) {
                Toast.makeText(this, R.string.wp_attachment_generic_error, Toast.LENGTH_SHORT).show();
                return;
            }

            if(choosersType == FileChooserType.ImageTaker) {
                // Camera results come back without data, so the Uri stored at launch is used. It
                // is replaced by the ExternalFile Uri, or by null if the file is not valid.
                resultUri = cameraImageUri;
                ExternalFile externalFile =
                        ExternalFile.fromUri(this, ExternalFile.FileType.TEMPORARY, cameraImageUri);

                // The captured image is wrapped in an ExternalFile, which provides its URI.
                if (externalFile != null && externalFile.exists()) {
                    resultUri = externalFile.getUri(this);
                } else {
                    // No usable image; return an empty result below.
                    resultUri = null;
                }
            } else {
                if (data != null) {
                    resultUri = data.getData();
                }
            }

            if (resultUri != null) {
                // Exactly one Uri is returned, or an empty array. Both answers release the
                // callback, which is then cleared so it is never answered twice.
                filePathCallback.onReceiveValue(new Uri[]{resultUri});
            } else {
                // Return an empty array so the web view knows we're finished
                filePathCallback.onReceiveValue(new Uri[0]);
            }

            // Dereference the file path callback and array
            filePathCallback = null;
            acceptTypes = null;
        }
        else {
            // Cancel it all because the result was not successful or the type is unknown
            cancelFileChooser();
        }
    }

    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                onWebPageFinished(view, url);

                // Close the pdf stream if applicable.
                if(pdfConnection != null) {
                    try {
                        // Closing the stream before disconnecting releases the body of the last
                        // intercepted HTML response once the page is done. An IOException is only
                        // logged, and disconnect still runs.
                        pdfConnection.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pdfConnection.disconnect();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onWebPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onWebError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // Only report errors for the base URL itself.
                if(baseUrl != null && request.getUrl() != null &&
                        request.getUrl().toString().equalsIgnoreCase(baseUrl)) {
                    onWebHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                onWebSslError(view, handler, error);
            }

            @SuppressLint("NewApi")
            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if(inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }

                    // After Enter is pressed, the keyboard is hidden and focus moves down within
                    // the page.
                    webView.requestFocus(View.FOCUS_DOWN);
                }
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only same-host requests are probed with HEAD, so blob or PDF links on other
                // hosts are never fetched natively.
                if (isSameHost(request)) {
                    WebResourceResponse pdfOrHtml = interceptHtmlOrPdf(request);

                    if (pdfOrHtml != null) {
                        // An HTML response wraps the live stream of pdfConnection, and the WebView
                        // reads the body from it. That connection is disconnected in
                        // onPageFinished, or when the next intercepted HTML request replaces it.
                        if (isHtmlMimeType(pdfOrHtml.getMimeType())) {
                            return pdfOrHtml;
                        }
                        // A PDF: stop loading it in the WebView and open the native PDF viewer instead.
                        new Handler(getMainLooper()).post(view::stopLoading);
                        PdfFragment fragment = PdfFragment.newInstance(request.getUrl(), null, true);
                        Intent intent = ComponentActivity.makeIntent(getBaseContext(), fragment);
                        // The PDF viewer is started for a result so that onActivityResult can
                        // finish this activity once the viewer closes, when the session is still
                        // active.
                        startActivityForResult(intent, PDF_VIEWER_REQUEST_CODE);
                        return pdfOrHtml;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Return here
                if (handleUrlOverride(view, url)){
                    //We don't want to continue with loading this page, halt the request
                    view.stopLoading();
                    return true;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // As with HTTP errors, only a failure of the base URL itself is reported. A
                // redirected or reformatted URL does not match.
                if(baseUrl != null && request.getUrl() != null &&
                        request.getUrl().toString().equalsIgnoreCase(baseUrl)) {
                    onWebError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
        };
    }

    //endregion

}
