/*
 * Keeps each organization's login screen in one private SharedPreferences file, as Gson JSON under
 * the key "entryName|language", beside an index of entry names stored as a JSON array.
 * loadCachedLogin reads a stored screen and enters the organization in the index; loadFullData
 * first fills in theme colors, then starts up to two loads, the login configuration file and the
 * server's login information. Each load that succeeds writes its data into the same
 * OrganizationLogin object, stores that whole object again and sends LOGIN_STORED_ACTION. A load
 * that fails leaves the stored copy as it was.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.models.Banner;
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.DefaultIconLoginMethod;
import com.brivitra.patientengagement.authentication.login.models.loginmethods.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.sources.LoginMethodSource;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Keeps the organizations' login screens on the device, as Gson stores them, and loads them
 * afresh from each organization's login configuration file and its server's login information.
 */
public final class OrganizationLoginCache {
    /**
     * One file holds both the index and every stored screen.
     */
    private static final String PREFERENCES = "OrganizationLoginCache";
    /**
     * This key cannot clash with a screen's key, since every screen key contains "|" and this one
     * does not.
     */
    private static final String KEY_INDEX = "Index";
    /**
     * Sent as a local broadcast each time an organization's login screen is stored afresh.
     */
    public static final String LOGIN_STORED_ACTION = "com.brivitra.patientengagement.authentication.LOGIN_PAGE_STORED";

    /**
     * Hears when the keyboard of the login screen opens or closes.
     */
    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean isVisible);
    }

    private OrganizationLoginCache() {
    }

    /**
     * The organization's login screen as last stored for the language, or null the first time.
     * Either way the organization is entered in the cache's index, so its login screen is loaded
     * and stored from then on.
     */
    public static OrganizationLogin loadCachedLogin(Context context, String entryName, String language) {
        // Nothing in this class removes a name, so the index only grows; a name is appended once
        // and the whole list is written back, and a repeat call for the same organization writes
        // nothing.
        SharedPreferences preferences = preferences(context);
        List<String> index = index(preferences);
        if (!index.contains(entryName)) {
            index.add(entryName);
            preferences.edit().putString(KEY_INDEX, new Gson().toJson(index)).apply();
        }
        // Screens are stored per organization and language, so asking for "org1" in "es" after
        // storing it only in "en" still gives null.
        String json = preferences.getString(key(entryName, language), null);
        // JSON that Gson cannot read counts as no stored screen rather than throwing to the
        // caller.
        try {
            return json == null ? null : new Gson().fromJson(json, OrganizationLogin.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The position of the login's organization in the cache's index, or -1 when the cache does
     * not keep it.
     */
    public static int indexOfLogin(Context context, OrganizationLogin login) {
        // A login without a phonebook entry is never looked up; otherwise indexOf also gives -1
        // for an org id that loadCachedLogin never entered.
        if (login.getPhonebookEntry() == null) {
            return -1;
        }
        // The position follows the order in which organizations were first passed to
        // loadCachedLogin.
        return index(preferences(context)).indexOf(login.getOrgId());
    }

    /**
     * Gives the login the organization's theme colors until its configuration file says
     * otherwise, then loads that file and the server's login information into it, storing it
     * after each.
     */
    public static void loadFullData(Context context, final OrganizationLogin login, IAuthenticationComponentAPI.IPhonebookEntry entry,
                                    final String language, KeyboardVisibilityListener keyboardListener) {
        final Context appContext = context.getApplicationContext();
        // Theme colors are only a fallback: once applyConfiguration has set hasConfigData, later
        // calls skip them, and colors the file lacks keep their earlier values.
        if (!login.hasConfigData() && entry instanceof IPETheme) {
            applyTheme(appContext, login, (IPETheme) entry);
        }
        // Only an IPEOrganization can name a configuration file; any other entry goes straight to
        // the login information.
        String configUrl = entry instanceof IPEOrganization ? ((IPEOrganization) entry).getLoginConfigUrl() : null;
        if (!StringUtils.isNullOrEmpty(configUrl)) {
            LoginInformationService.loadLoginConfiguration(configUrl, new LoginInformationService.LoginConfigurationListener() {
                @Override
                public void onSuccess(LoginConfigurationFile file) {
                    applyConfiguration(appContext, login, file);
                    // The whole login is stored, so anything the login-information load has
                    // already written into the same object is stored with it.
                    store(appContext, login, language);
                }

                @Override
                public void onFailure() {
                    // The stored screen stays as it was.
                }
            });
        }
        String url = entry.getUrl();
        // Without a server URL no login information is loaded, though the configuration load above
        // may still store.
        if (StringUtils.isNullOrEmpty(url)) {
            return;
        }
        LoginInformationService.loadLoginInformation(url + (url.endsWith("/") ? "api" : "/api"), entry.getWebsiteName(), response -> {
            applyLoginInformation(login, response, language);
            store(appContext, login, language);
        }, exception -> {
            // The stored screen stays as it was.
        });
    }

    private static void applyTheme(Context context, OrganizationLogin login, IPETheme theme) {
        // The one tint serves as the primary, link, status bar and informational banner color.
        int tint = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
        login.setPrimaryColor(context, tint);
        login.setLinkColor(tint);
        login.setStatusBarColor(tint);
        login.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR));
        login.setPositiveButtonColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
        // The positive button text takes the theme's bar tint color.
        login.setPositiveButtonTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));
        login.setNeutralButtonColor(theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
        login.setNeutralButtonTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR));
        login.setBannerWarningColor(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        login.setBannerInformationalColor(tint);
    }

    private static void applyConfiguration(Context context, OrganizationLogin login, LoginConfigurationFile file) {
        // Each color is set only when the file holds a valid one, so a missing or malformed entry
        // keeps the theme's or an earlier value; a value written without "#" still parses, because
        // getColor adds the "#".
        applyColor(file, "PrimaryColor", color -> login.setPrimaryColor(context, color));
        applyColor(file, "LinkColor", login::setLinkColor);
        applyColor(file, "StatusBarColor", login::setStatusBarColor);
        applyColor(file, "BackgroundColor", login::setBackgroundColor);
        applyColor(file, "PositiveButtonColor", login::setPositiveButtonColor);
        applyColor(file, "PositiveButtonTextColor", login::setPositiveButtonTextColor);
        applyColor(file, "NeutralButtonColor", login::setNeutralButtonColor);
        applyColor(file, "NeutralButtonTextColor", login::setNeutralButtonTextColor);
        applyColor(file, "BannerInformationColor", login::setBannerInformationalColor);
        applyColor(file, "BannerWarningColor", login::setBannerWarningColor);
        // Unlike colors, texts are passed on even when the file lacks them, so a missing label
        // becomes null.
        login.setUsernameText(file.getText("UsernameLabel"));
        login.setPasswordText(file.getText("PasswordLabel"));
        login.setBackgroundImageUrl(file.getText("BackgroundImageUrl"));
        login.setOrgLoginLogo(file.getText("LogoUrl"));
        // Once set, this flag stops loadFullData from applying theme colors on later calls.
        login.setHasConfigData(true);
        // Branding counts only a valid primary color, a logo or a background image; other colors
        // or labels alone leave it false.
        login.setHasBrandingData(file.getColor("PrimaryColor") != null || file.getText("LogoUrl") != null
                || file.getText("BackgroundImageUrl") != null);
    }

    private static void applyColor(LoginConfigurationFile file, String name, IntConsumer setter) {
        Integer color = file.getColor(name);
        if (color != null) {
            setter.accept(color);
        }
    }

    private static void applyLoginInformation(OrganizationLogin login, GetLoginInformationResponse response, String language) {
        // The loops below only add to the login, so what an earlier response left is cleared
        // before them.
        login.clearOutAllInfo();
        Banner banner = response.getBanner();
        if (banner != null) {
            login.setBannerType(banner.getType());
            login.setInfoBannerShortText(banner.getShortText());
            login.setInfoBannerLongText(banner.getLongText(), banner.isLongTextHtml());
            login.setInfoBannerFeature(banner.getFeature());
        }
        // A JSON array that is missing comes back as an empty list, so none of these loops needs a
        // null check.
        for (LoginMethodSource method : response.getMethods()) {
            login.addLoginMethod(new DefaultIconLoginMethod(method, language));
        }
        for (LoginFeature feature : response.getFeatures()) {
            login.addLoginFeature(feature);
        }
        for (LoginFeature feature : response.getSupportFeatures()) {
            login.addSupportFeature(feature);
        }
    }

    private static void store(Context context, OrganizationLogin login, String language) {
        // The key uses getOrgId(), so loadCachedLogin finds this copy only when it is called with
        // that same name and language.
        preferences(context).edit().putString(key(login.getOrgId(), language), new Gson().toJson(login)).apply();
        // The broadcast names no organization or language; a receiver has to read the cache again.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOGIN_STORED_ACTION));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static List<String> index(SharedPreferences preferences) {
        String json = preferences.getString(KEY_INDEX, null);
        // A missing index gives an empty list; the array is copied into an ArrayList because the
        // list from Arrays.asList cannot grow, and loadCachedLogin adds to it.
        return json == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(new Gson().fromJson(json, String[].class)));
    }

    private static String key(String entryName, String language) {
        // "org1" with "en-US" gives "org1|en-US"; a null language gives "org1|null".
        return entryName + "|" + language;
    }
}
