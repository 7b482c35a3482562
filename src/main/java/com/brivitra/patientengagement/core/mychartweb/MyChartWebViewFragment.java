/*
 * Shows one page of the portal in a WebView for the user's session. The page's address and request
 * headers are built from the arguments that newInstanceWithRefresh packs into the bundle: the web
 * args, title, button style, refresh flag and, when given, the manager's class and args.
 * onCreateView reads that bundle back, sets the activity title, adds a close button above the
 * WebView when asked, and loads the page. A local broadcast receiver, registered from onStart to
 * onStop, reloads the WebView; it is a no-op once onDestroyView has dropped the view.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import java.util.HashMap;
import java.util.Map;

/**
 * A web page of the portal shown in the user's session: the page named by its
 * {@link MyChartWebArgs}, below the app's base URL, with the args' parameters. It loads again
 * when {@link MyChartWebViewFragmentManager#ACTION_REFRESH} is broadcast.
 */
public class MyChartWebViewFragment extends Fragment {
    /**
     * Keys of the fragment's arguments bundle; the two manager keys are written only when a
     * manager is passed to the factory.
     */
    public static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    public static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    public static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    public static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    public static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    /**
     * A deep link for the portal's page to open itself (a generic jump), which the page gets as
     * its "link" parameter.
     */
    public static final String KEY_GENERIC_LINK = "KEY_GENERIC_LINK";
    /**
     * Read back by shouldRefreshAlertsAndHomepageFeed; newInstance always stores false here.
     */
    public static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";

    /**
     * Whether the page has a button that closes it.
     */
    public enum ButtonStyle {
        /**
         * The int, not the constant, is what goes into the bundle; NONE is 0, which is also
         * getInt's default, so arguments without a style show no button.
         */
        NONE(0),
        CLOSE(1);

        private final int value;

        ButtonStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private WebView webView;
    /**
     * Reloads whatever page the WebView is on; the null check covers a broadcast arriving while no
     * view exists.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null) {
                webView.reload();
            }
        }
    };

    /**
     * Same as newInstanceWithRefresh with the refresh flag false.
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title, ButtonStyle style) {
        return newInstanceWithRefresh(args, manager, title, style, false);
    }

    /**
     * @param refresh whether the alerts and the home feed are to be refreshed once the page closes
     */
    public static MyChartWebViewFragment newInstanceWithRefresh(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title,
                                                                ButtonStyle style, boolean refresh) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);
        bundle.putString(KEY_TITLE, title);
        if (manager != null) {
            // Only the manager's class and its own args bundle are stored, not the manager object.
            bundle.putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            bundle.putBundle(KEY_MANAGER_ARGS, manager.getManagerArgs());
        }
        // A null style is stored as NONE, so no close button is added.
        bundle.putInt(KEY_BUTTON_STYLE, (style == null ? ButtonStyle.NONE : style).getValue());
        bundle.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, refresh);
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public MyChartWebArgs getWebArgs() {
        // requireArguments throws IllegalStateException when the fragment was made with its
        // constructor instead of a factory method.
        return requireArguments().getParcelable(KEY_WEBVIEW_ARGS);
    }

    public boolean shouldRefreshAlertsAndHomepageFeed() {
        return requireArguments().getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED);
    }

    /**
     * The page's address: the base URL, the page's path and its parameters; null without a base
     * URL.
     */
    public String getUrl() {
        // The application component is looked up on every call; when it is absent, or gives no
        // base URL, the page has no address.
        IApplicationComponentAPI application = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        MyChartWebArgs args = getWebArgs();
        String base = application == null ? null : application.getBaseUrl();
        if (base == null || args == null) {
            return null;
        }
        // appendEncodedPath adds the web path as given, so its slashes make separate segments,
        // while the query parameters below are encoded. A base ending in "/app" and the path
        // "visits/list" give ".../app/visits/list?...".
        Uri.Builder builder = Uri.parse(base).buildUpon().appendEncodedPath(args.getWebPath());
        for (Parameter parameter : args.getParameters()) {
            builder.appendQueryParameter(parameter.getName(), parameter.getValue());
        }
        // Neither factory method sets this key; it appears only if a caller adds it to the
        // arguments, and it is then the last query parameter.
        String genericLink = requireArguments().getString(KEY_GENERIC_LINK);
        if (genericLink != null) {
            builder.appendQueryParameter("link", genericLink);
        }
        return builder.build().toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Bundle args = requireArguments();
        // The title is set only when one was given and the fragment is attached to an activity.
        if (args.getString(KEY_TITLE) != null && getActivity() != null) {
            getActivity().setTitle(args.getString(KEY_TITLE));
        }
        if (args.getInt(KEY_BUTTON_STYLE) == ButtonStyle.CLOSE.getValue()) {
            Button close = new Button(inflater.getContext());
            close.setText(R.string.wp_web_close);
            // Closing finishes the whole hosting activity, not just this fragment.
            close.setOnClickListener(v -> requireActivity().finish());
            layout.addView(close);
        }
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // A height of 0 with weight 1 gives the WebView all the space left below the optional
        // button.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        String url = getUrl();
        // Without an address the WebView stays blank; nothing reports the failure.
        if (url != null) {
            webView.loadUrl(url, headers());
        }
        return layout;
    }

    /**
     * Builds the request headers from the web args. Authorization carries the user's MyChart
     * token; X-Epic-PatientID carries the identifier of the patient in view. Each header is added
     * only when its value's chain of objects is present, so the map can be empty.
     */
    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        MyChartWebArgs args = getWebArgs();
        UserContext user = args == null ? null : args.getUserContext();
        IPEUser person = user == null ? null : user.getUser();
        if (person != null && person.getToken(TokenType.MyChart) != null) {
            headers.put("Authorization", "MyChart " + person.getToken(TokenType.MyChart));
        }
        if (args != null && args.getPatientContext() != null && args.getPatientContext().getPatient() != null) {
            headers.put("X-Epic-PatientID", args.getPatientContext().getPatient().getIdentifier());
        }
        return headers;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started means pages that are not on screen skip refresh
        // broadcasts.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshReceiver,
                new IntentFilter(MyChartWebViewFragmentManager.ACTION_REFRESH));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference lets the view be freed and makes a late refresh broadcast do
        // nothing.
        webView = null;
        super.onDestroyView();
    }
}
