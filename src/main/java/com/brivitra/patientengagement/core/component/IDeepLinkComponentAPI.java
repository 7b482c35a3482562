package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Interface for interacting with deep links.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    /**
     * The organization that a deep link opened before login is for; empty if none.
     */
    String getPreLoginOrgId();

    /**
     * The deep link held until login, or null.
     */
    IDeepLink getPendingDeepLink();

    /**
     * Creates a IDeepLink for a client link for a feature and feature params
     */
    IDeepLink createDeepLinkForFeature(DeepLinkFeatureIdentifier featureIdentifier, HashMap<String, String> arg);

    /**
     * Parses a Uri into a IDeepLink
     */
    IDeepLink parseDeepLink(Uri uri);

    /**
     * Opens a deep link
     */
    boolean openDeepLink(Context context, IDeepLink link);

    /**
     * Forgets the organization that {@link #getPreLoginOrgId()} gives.
     */
    void clearPreLoginOrgId();

    /**
     * Opens a deep link url; false if it could not be opened now.
     */
    boolean openDeepLinkUrl(Context context, String url);

    /**
     * Options and optional data change how the link is handled; the boolean result reports whether
     * it was handled.
     */
    boolean handleDeepLink(Context context, String url, Map<DeepLinkParam, Object> optionalData,
            Set<DeepLinkOption> deepLinkOptions);

    /**
     * Same as handleDeepLink but without options; a false result leaves the link to the caller.
     */
    boolean tryHandleDeepLink(Context context, String url, Map<DeepLinkParam, Object> optionalData);

    /**
     * Drops a link held back for later handling so it will not be opened afterwards.
     */
    void clearPendingDeepLink();

    Intent getDeepLinkIntent(String deepLinkUrl, Context context);
}
