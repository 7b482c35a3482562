package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The base URL of each kind of web service for the server in use, for calls that have no user,
 * patient or organization to ask.
 */
public class UrlProvider {
    /**
     * A single shared instance, created when the class loads.
     */
    private static final UrlProvider instance = new UrlProvider();

    /**
     * Keyed by URL type. A type never set gives null.
     */
    private final Map<UrlType, String> defaultUrls = new EnumMap<>(UrlType.class);

    public static UrlProvider getInstance() {
        return instance;
    }

    /**
     * Synchronized because the app sets URLs while any thread, a web call or isExternalUrl, may
     * read them.
     */
    public synchronized String getDefaultUrl(UrlType type) {
        return defaultUrls.get(type);
    }

    /**
     * Set by the app whenever the server in use changes.
     */
    public synchronized void setDefaultUrl(UrlType type, String url) {
        defaultUrls.put(type, url);
    }
}
