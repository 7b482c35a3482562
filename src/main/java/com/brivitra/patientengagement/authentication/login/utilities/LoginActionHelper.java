package com.brivitra.patientengagement.authentication.login.utilities;

/**
 * The app's own links that a login screen opens to show a text: {@code BASE_URL + TEXT_PATH (or
 * HTML_PATH) + "?" + PARAM_NAME + "=" + the URL-encoded text}.
 */
public final class LoginActionHelper {
    public static final String BASE_URL = "epichttp://";
    /**
     * Shows plain text.
     */
    public static final String TEXT_PATH = "login/showtext";
    /**
     * Shows HTML.
     */
    public static final String HTML_PATH = "login/showhtml";
    /**
     * Example: the text "hi there" gives BASE_URL + "login/showtext?text=hi+there".
     */
    public static final String PARAM_NAME = "text";

    private LoginActionHelper() {
    }
}
