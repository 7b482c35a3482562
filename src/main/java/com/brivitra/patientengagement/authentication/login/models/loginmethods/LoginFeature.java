package com.brivitra.patientengagement.authentication.login.models.loginmethods;

import com.google.gson.annotations.SerializedName;

/**
 * A link that the login screen offers besides logging in, such as a support page or the banner's
 * "more information".
 */
public class LoginFeature {
    @SerializedName("Name")
    private String name;
    @SerializedName("Uri")
    private String uri;

    /**
     * The link's text.
     */
    public String getName() {
        return name;
    }

    /**
     * The address that the link opens.
     */
    public String getUri() {
        // Returned as the server sent it; nothing here checks that it is a usable address.
        return uri;
    }
}
