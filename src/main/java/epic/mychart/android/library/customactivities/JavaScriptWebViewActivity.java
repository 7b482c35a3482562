package epic.mychart.android.library.customactivities;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServerSettings;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppHeaders;

/**
 * Shows one of the portal's web features (a page of the server's web app, with the session's
 * headers) inside the app. A subclass picks the feature in {@link #readIntentExtras} with
 * {@link #loadWebApp}, names the screen in {@link #setupTitle()}, and may take links of the page
 * over in {@link #handleUri(Uri)}.
 */
public abstract class JavaScriptWebViewActivity extends TitledWebViewActivity {
    /**
     * Shown while the feature's page loads.
     */
    protected View loadingContainer;

    /**
     * The organization whose data the feature shows, when the subclass has one.
     */
    protected OrganizationInfo organizationInfo;

    /**
     * Loads the web feature: the server's page of that name, with the parameters in its query.
     *
     * @param showLoading show {@link #loadingContainer} until the page has loaded
     */
    protected void loadWebApp(String page, List<? extends Parameter> parameters, boolean showLoading) {
        // The URL is built anew on each call from ServerSettings, so no parameter of an earlier
        // load carries over.
        Uri.Builder builder = Uri.parse(ServerSettings.formatUrl(page)).buildUpon();
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                // appendQueryParameter encodes name and value, and a repeated name is added again
                // rather than replaced.
                builder.appendQueryParameter(parameter.getName(), parameter.getValue());
            }
        }
        // baseUrl holds the full address, query included, whether or not a web view exists to load
        // it.
        baseUrl = builder.build().toString();
        if (loadingContainer != null) {
            loadingContainer.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        }
        if (webView != null) {
            webView.loadUrl(baseUrl, WebAppHeaders.getHeaders());
        }
    }

    /**
     * Loads the web feature from the organization that holds the data shown: the user's own
     * server's page, asked for the other organization's data when orgId names another one.
     *
     * @param version the organization's portal version, sent along so the page can tell what that
     *                organization offers; may be empty
     */
    protected void loadWebAppForOrganization(String page, List<? extends Parameter> parameters, boolean showLoading, String version, String orgId) {
        WebServer server = SessionStore.getServer();
        // A blank orgId, or one equal to the server's identifier, loads the page plainly. With no
        // server, every non-blank orgId counts as another organization.
        if (StringUtils.isNullOrWhiteSpace(orgId) || (server != null && orgId.equals(server.getIdentifier()))) {
            loadWebApp(page, parameters, showLoading);
            return;
        }
        // Built in a new list, so the caller's list is left unchanged.
        List<Parameter> all = new ArrayList<>();
        if (parameters != null) {
            all.addAll(parameters);
        }
        all.add(new Parameter("h2g_org_id", orgId));
        if (!StringUtils.isNullOrWhiteSpace(version)) {
            all.add(new Parameter("h2g_org_version", version));
        }
        loadWebApp(page, all, showLoading);
    }

    /**
     * @return true if the subclass has handled the link, so the page does not follow it
     */
    protected boolean handleUri(Uri uri) {
        return false;
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url) {
        // The subclass sees every link first; only when it declines does the base class decide.
        return handleUri(Uri.parse(url)) || super.handleUrlOverride(view, url);
    }

    @Override
    protected void onWebPageFinished(WebView view, String url) {
        // Hidden on every finished page, including one loaded without showLoading.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        super.onWebPageFinished(view, url);
    }
}
