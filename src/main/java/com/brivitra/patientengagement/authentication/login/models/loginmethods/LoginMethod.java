package com.brivitra.patientengagement.authentication.login.models.loginmethods;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.sources.LoginMethodSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.gson.annotations.SerializedName;

/**
 * The model for the Org Login methods
 */
public class LoginMethod {
    @SerializedName("Name")
    private String name;
    @SerializedName("Uri")
    private String uri;
    @SerializedName("IconUrl")
    private String iconUrl;

    /**
     * The no-argument constructor lets Gson build instances, leaving every field null until set.
     */
    public LoginMethod() {}

    /**
     * Initializes this object
     * @param loginMethodSource     [The raw source data]
     * @param language              [The desired language]
     */
    public LoginMethod(LoginMethodSource loginMethodSource, String language) {
        // The name starts as an empty string, so a source without a name source gives "" and not
        // null.
        name = "";
        // Resolve the name
        if (loginMethodSource.getNameSource() != null){
            // The localized name is resolved for the requested language when the object is built.
            // Calling it with a different language later does not change it.
            name = loginMethodSource.getNameSource().resolve(language);
        }

        uri = loginMethodSource.getUri();
        iconUrl = loginMethodSource.getIconUrl();
    }

    /**
     * Retrieves an image data source for the login method's icon.
     * @param context   [An android context]
     * @return [The IImageDataSource or null in the event that this item does not have an image data source]
     */
    public IImageDataSource getIconDataSource(Context context){
        // This may return null, for example when there is no icon URL. Subclasses such as
        // DefaultIconLoginMethod replace that result with a fallback icon.
        return UiUtil.getImageDataSource(context, iconUrl, null, null, R.color.wp_White);
    }

    /**
     * Gets the name of the login method to displayed
     * @return [The login method name to be displayed]
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the URI to be opened if the user chooses this login method
     * @return [The login URI to be opened]
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the name of the login method to be displayed
     * @param name  [the login method name to be displayed]
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the URI to be opened if the user chooses this login method
     * @param URI   [The uri to open]
     */
    public void setUri(String URI) {
        this.uri = URI;
    }
}
