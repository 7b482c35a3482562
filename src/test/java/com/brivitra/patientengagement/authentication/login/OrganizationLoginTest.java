/*
 * Checks how OrganizationLogin builds an organization's login page: from a stub session whose
 * server has a login configuration for ORG1 and none for ORG2, and from banners made straight from
 * JSON. The server tests wait for the loads through TestSession.await, then compare colors,
 * labels, login methods and support links. The first test also changes the server's data to show
 * that a second instance answers first from the device's copy and later from the server.
 */
package com.brivitra.patientengagement.authentication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.LoginFeature;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.prelogin.WebServer;
import testsupport.TestSession;

/**
 * An organization's branded login page, from its login configuration file and its server's
 * login information, kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anOrganizationWithAConfigurationFileShowsItsBrandedPage() throws Exception {
        try (TestSession s = TestSession.start()) {
            WebServer org = s.organization("ORG1");
            OrganizationLogin login = OrganizationLogin.getInstance(context, org, "es-MX", null);
            // The lambda yields the login only once both the configuration and the banner are in,
            // which is what the wait keys on.
            TestSession.await(() -> login.hasConfigData() && login.hasInfoBanner() ? login : null);

            assertEquals(Color.parseColor("#1E5AA8"), login.getPrimaryColor());
            assertEquals(Color.parseColor("#0B4F9C"), login.getLinkColor());
            assertEquals("Lakeside ID", login.getUsernameText(context));
            assertEquals("Passphrase", login.getPasswordText(context));
            // The background image's address is built from the server's base address and the
            // organization's path.
            assertEquals(s.server.getBaseUrl() + "ORG1/loginpage/background.png", login.getBackgroundImage().getImageURL());
            assertTrue(login.isBannerWarning());
            assertTrue(login.hasMoreInfo());
            // Only the method for this app, named in the user's language.
            assertEquals(1, login.getLoginMethods().size());
            // The Spanish name follows from the "es-MX" language passed when the instance was
            // made.
            assertEquals("Entrar con la tarjeta de Lakeside", login.getLoginMethods().get(0).getName());
            assertEquals(s.server.getBaseUrl() + "ORG1/sso/login", login.getLoginMethods().get(0).getUri());
            assertNotNull(login.getLoginMethods().get(0).getIconDataSource(context));
            // Password recovery comes before username recovery, in the order the features are
            // listed.
            assertEquals(List.of(s.server.getBaseUrl() + "ORG1/recover/password", s.server.getBaseUrl() + "ORG1/recover/username"),
                    uris(login.getSupportFeatures()));

            // The page comes back from the device before the server answers again.
            s.server.getData().get("loginpages").getAsJsonObject().getAsJsonObject("ORG1").getAsJsonObject("configuration")
                    .addProperty("UsernameLabel", "Lakeside card number");
            // A fresh instance made right after the server's label changed.
            OrganizationLogin again = OrganizationLogin.getInstance(context, org, "es-MX", null);
            // It still shows the old label at once, taken from the device's stored copy.
            assertEquals("Lakeside ID", again.getUsernameText(context));
            assertEquals(1, again.getLoginMethods().size());
            // Waits until the refresh from the server brings in the new label.
            TestSession.await(() -> "Lakeside card number".equals(again.getUsernameText(context)) ? again : null);
            assertEquals("Lakeside card number", again.getUsernameText(context));
        }
    }

    @Test
    public void anOrganizationWithoutAConfigurationFileKeepsItsTheme() throws Exception {
        try (TestSession s = TestSession.start()) {
            WebServer org = s.organization("ORG2");
            OrganizationLogin login = OrganizationLogin.getInstance(context, org, "en-US", null);
            // Waits until the support options have loaded and hold at least one feature.
            TestSession.await(() -> login.hasSupportOptions() && !login.getSupportFeatures().isEmpty() ? login : null);

            // ORG2's only support feature is a phone link.
            assertEquals(List.of("tel:555-0200"), uris(login.getSupportFeatures()));
            assertFalse(login.hasConfigData());
            assertFalse(login.hasInfoBanner());
            assertTrue(login.getLoginMethods().isEmpty());
            // Without configuration data the primary color falls back to the organization's tint
            // color.
            assertEquals(org.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR), login.getPrimaryColor());
            // The username label falls back to the library's own string.
            assertEquals(context.getString(R.string.wp_login_username), login.getUsernameText(context));
            // The request log holds no request for configuration.xml for this organization.
            assertFalse(s.server.getRequests().toString().contains("configuration.xml"));
        }
    }

    /**
     * The banner shows at most 100 characters; its long text opens through the app's own link,
     * unless the banner names a page.
     */
    @Test
    public void theBannerShowsAHundredCharactersAndLinksItsLongText() {
        // A hundred NUL characters replaced with 'x' give a string of exactly 100 characters.
        String hundred = new String(new char[100]).replace('\0', 'x');
        // Exactly 100 characters come back unchanged; 102 are cut to 100 with an ellipsis added.
        assertEquals(hundred, banner(hundred, null, false, null).getInfoBannerText(context));
        assertEquals(hundred + "…", banner(hundred + "yz", null, false, null).getInfoBannerText(context));

        // Long text goes into the showtext link URL-encoded: the space becomes "+" and "&" becomes
        // "%26".
        assertEquals("epichttp://login/showtext?text=a+b%26c", banner("Notice", "a b&c", false, null).getMoreInfoEpicHttp());
        // HTML long text uses showhtml instead, with "<", ">" and "/" encoded.
        assertEquals("epichttp://login/showhtml?text=%3Cb%3Ea%3C%2Fb%3E", banner("Notice", "<b>a</b>", true, null).getMoreInfoEpicHttp());
        // A banner feature's address wins over the long text.
        assertEquals("https://example.org/notice", banner("Notice", "a b&c", false, "https://example.org/notice").getMoreInfoEpicHttp());
        // Neither long text nor feature gives an empty string.
        assertEquals("", banner("Notice", null, false, null).getMoreInfoEpicHttp());
    }

    /**
     * Builds an OrganizationLogin with Gson from a JSON object whose keys are the banner's fields,
     * without any server.
     */
    private static OrganizationLogin banner(String shortText, String longText, boolean html, String featureUri) {
        JsonObject json = new JsonObject();
        json.addProperty("ShortText", shortText);
        json.addProperty("LongText", longText);
        json.addProperty("LongTextHtml", html);
        // BannerFeature is added only when an address is given, so the other cases have no feature
        // at all.
        if (featureUri != null) {
            JsonObject feature = new JsonObject();
            feature.addProperty("Uri", featureUri);
            json.add("BannerFeature", feature);
        }
        return new Gson().fromJson(json, OrganizationLogin.class);
    }

    /**
     * Collects the features' addresses in list order, so the tests can compare them with a plain
     * list.
     */
    private static List<String> uris(List<LoginFeature> features) {
        List<String> uris = new ArrayList<>();
        for (LoginFeature feature : features) {
            uris.add(feature.getUri());
        }
        return uris;
    }
}
