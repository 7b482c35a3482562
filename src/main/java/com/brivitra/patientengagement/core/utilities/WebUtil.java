package com.brivitra.patientengagement.core.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

public final class WebUtil {
    private WebUtil() {
    }

    /**
     * Hands the URL to the device's browser or whichever app handles it.
     */
    public static void openInBrowser(Context context, String url) {
        // A blank or whitespace-only URL does nothing.
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an activity, since starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // nothing on the device opens it
        }
    }

    /**
     * Whether the URL's host is outside the allowed hosts; a host is allowed when it is one of
     * them or a subdomain of one, and the host of the server in use always is. A URL without a host
     * (a relative link) is not external.
     */
    public static boolean isExternalUrl(String url, List<String> allowedHosts) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // Lowercased so that it matches the allowed hosts, which are lowercased below.
        host = host.toLowerCase();
        String server = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
        // When no server URL has been set, only the allowed hosts count.
        if (server != null && host.equalsIgnoreCase(Uri.parse(server).getHost())) {
            return false;
        }
        if (allowedHosts != null) {
            for (String allowed : allowedHosts) {
                if (allowed == null) {
                    continue;
                }
                String a = allowed.toLowerCase().trim();
                // The leading dot keeps look-alikes out. With "example.org" allowed,
                // "api.example.org" is internal but "badexample.org" is external.
                if (host.equals(a) || host.endsWith("." + a)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends key=value to the URL's query, before any fragment.
     */
    public static String addQueryParamToUrl(String url, String key, String value, boolean encode) {
        String base = url == null ? "" : url;
        String fragment = "";
        // The parameter must go before the fragment. "a?x=1#top" plus k=v gives "a?x=1&k=v#top".
        int hash = base.indexOf('#');
        if (hash >= 0) {
            fragment = base.substring(hash);
            base = base.substring(0, hash);
        }
        String k = encode ? Uri.encode(key) : key;
        String v = value == null ? "" : (encode ? Uri.encode(value) : value);
        // No "?" gives "?". A trailing "?" or "&" needs nothing. Otherwise "&" is used. A null URL
        // becomes "?k=v".
        String separator = base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        return base + separator + k + "=" + v + fragment;
    }
}
