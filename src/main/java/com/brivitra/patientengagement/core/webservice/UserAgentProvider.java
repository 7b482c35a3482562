package com.brivitra.patientengagement.core.webservice;

/**
 * The User-Agent header that the web services send: the platform's own.
 */
public class UserAgentProvider {
    private static final UserAgentProvider instance = new UserAgentProvider();

    public static UserAgentProvider getInstance() {
        return instance;
    }

    public String getUserAgent() {
        // The platform's default agent string. "Android" is used when the property is absent.
        String agent = System.getProperty("http.agent");
        return agent == null ? "Android" : agent;
    }
}
