/*
 * Turns a web server's theme color and login-background color into the colors of the
 * organization's screens, fixed once the object is built. The action bar takes the first color and
 * the background takes the second.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The colors of an organization's screens, from its theme and login background colors.
 */
public class ServerColors {
    /**
     * The app theme that the screens take.
     */
    public enum Theme {
        LIGHT(R.style.MyChartTheme_Light);

        private final int themeResource;

        Theme(int themeResource) {
            this.themeResource = themeResource;
        }

        public int getThemeResource() {
            return themeResource;
        }
    }

    private final int primaryColor;
    private final int secondaryColor;

    public ServerColors(Context context, WebServer server) {
        // The context is never read, and both colors are read from the server only once, here.
        primaryColor = server.getThemeColor();
        secondaryColor = server.getLoginBgColor();
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getActionBarColor() {
        return primaryColor;
    }

    public int getBackgroundColor() {
        return secondaryColor;
    }

    /**
     * The action bar's color, darkened.
     */
    public int getStatusBarColor() {
        // Each channel, alpha included, moves a quarter of the way to black: a channel of 200
        // becomes 0.75 × 200 = 150.
        return ColorUtils.blendARGB(primaryColor, Color.BLACK, 0.25f);
    }

    public Theme getTheme() {
        // Every server gets LIGHT.
        return Theme.LIGHT;
    }
}
