package epic.mychart.android.library.general;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Gives the login screens an organization's branding.
 */
public final class ThemeLoader {
    private ThemeLoader() {
    }

    /**
     * Hands the listener the organization's theme: its colors from the phonebook and its branding
     * configuration; the app's own colors for an entry that is no organization of the phonebook.
     * The theme is the same whoever logs in, so neither the survey-invite filter nor the device's
     * login token changes it.
     */
    public static void loadTheme(IAuthenticationComponentAPI.IPhonebookEntry server, boolean shouldFilterSurveyInvites, String tokenKey,
                                 IAuthenticationComponentHostingApplication.IThemeListener listener) {
        // With no listener there is no one to tell, so no theme is worked out.
        if (listener == null) {
            return;
        }
        // instanceof is false for null, so a null entry also gets the app's own branding theme.
        listener.onThemeLoaded(server instanceof WebServer ? ((WebServer) server).getTheme() : BrandingColors.getTheme());
    }
}
