/*
 * Models the single person of a restricted-access session as user, patient and patient index at
 * once, built from the login response. Most identity values are read straight from that response,
 * while the nickname, photo and ticket live in this object and are changed only by the update
 * methods; the color index is instead written back into the response itself. Device, app and
 * locale values come from app-wide helpers, and web service calls are aimed at the server's URL
 * with the ticket as the session token.
 */
package com.brivitra.patientengagement.authentication.restrictedaccess;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PersonColorScheme;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * The one patient whose record a restricted-access session opens; the session's user is the
 * patient, with the session's own ticket.
 */
class RestrictedAccessPatient implements IPEUser, IPEPatient, IPEPatientIndex {
    /**
     * Its URL is the base for web service calls, and it also selects the color scheme behind the
     * patient's colors.
     */
    private final WebServer server;
    private final RestrictedAccessOrganization organization;
    /**
     * Not copied: updateColorIndex writes into it, so anything else holding the same response sees
     * the new index.
     */
    private final RestrictedAccessLoginResponse login;
    /**
     * Starts as the login's ticket and is then replaced only through updateToken; the login's own
     * ticket field is left as it was.
     */
    private String ticket;
    /**
     * Null until updateNickname is called; while null, the login name stands in for it.
     */
    private String nickname;
    private Bitmap photo;

    RestrictedAccessPatient(WebServer server, RestrictedAccessOrganization organization, RestrictedAccessLoginResponse login) {
        this.server = server;
        this.organization = organization;
        this.login = login;
        this.ticket = login.ticket;
    }

    @Override
    public String getIdentifier() {
        return login.patientId;
    }

    @Override
    public String getName() {
        return login.name;
    }

    @Override
    public String getFullname() {
        return login.name;
    }

    @Override
    public String getNickname() {
        return nickname != null ? nickname : login.name;
    }

    @Override
    public String getNickname(Context context, boolean forceLoad) {
        // The context and forceLoad are ignored; nothing is fetched, the held or login name is
        // returned.
        return getNickname();
    }

    @Override
    public int getColor(Context context) {
        // A new color scheme is built on each call, and the color follows login.colorIndex, so it
        // changes after updateColorIndex.
        return new PersonColorScheme(server).getColorForIndex(context, login.colorIndex);
    }

    @Override
    public int getTextColor(Context context) {
        return new PersonColorScheme(server).getTextColorForIndex(context, login.colorIndex);
    }

    @Override
    public Bitmap getPhoto(Context context) {
        return getPhoto(context, true);
    }

    /**
     * The session has no photo of the patient; the default is a portrait of the initials.
     */
    @Override
    public Bitmap getPhoto(Context context, boolean defaultIfUnavailable) {
        // A stored photo is returned as is; with no photo and no default wanted, the result is
        // null.
        if (photo != null || !defaultIfUnavailable) {
            return photo;
        }
        // Drawn from the current color and nickname at 150 dp converted to pixels, and not stored,
        // so each call builds a new portrait.
        return UiUtil.createPortrait(context, null, getColor(context), getNickname(), (int) UiUtil.convertDpToPixels(context, 150));
    }

    @Override
    public void updateColorIndex(int index) {
        login.colorIndex = index;
    }

    @Override
    public void updateNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(Bitmap photo) {
        this.photo = photo;
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // Security points are matched exactly against the login's enabled feature names.
        return login.enabledFeatures.contains(securityPoint);
    }

    @Override
    public String getDeviceId() {
        return AppPreferences.getDeviceId();
    }

    @Override
    public String getAppId() {
        return MyChartManager.getAppId();
    }

    @Override
    public String getLocale() {
        return LocaleUtil.getLocale();
    }

    @Override
    public String getUsername() {
        return login.username;
    }

    @Override
    public IPEPatient getPatient() {
        return this;
    }

    /**
     * The organization's web services, for example "https://portal.example.org/api".
     */
    @Override
    public String getWebServiceUrl(UrlType type) {
        // Only the Interconnect type has a URL; "api" is appended with no slash inserted, so any
        // separator has to come from the server URL, and every other type gives null.
        return type == UrlType.Interconnect ? server.getUrl() + "api" : null;
    }

    @Override
    public String getToken(TokenType tokenType) {
        // Only the session token type returns the ticket; any other type gives null.
        return tokenType == TokenType.MyChart ? ticket : null;
    }

    @Override
    public void updateToken(String ticket, TokenType tokenType) {
        // Null or blank tickets and other token types are ignored, so an update can never clear
        // the current ticket.
        if (tokenType == TokenType.MyChart && ticket != null && !ticket.trim().isEmpty()) {
            this.ticket = ticket;
        }
    }

    @Override
    public boolean isInMaintenanceMode() {
        return AppMaintenance.isActive();
    }

    @Override
    public boolean canAccessCovidStatus() {
        // Needs both the server feature, from the organization's granted list, and the login's
        // COVIDSTATUS security point.
        return organization.isFeatureSupported(SupportedFeature.COVID_STATUS) && hasSecurityPoint("COVIDSTATUS");
    }

    @Override
    public String getWPRID() {
        // getWPRID, getPatientId and getIdentifier all return login.patientId.
        return login.patientId;
    }

    @Override
    public String getPatientId() {
        return login.patientId;
    }

    /**
     * A restricted session has no encounter of the day.
     */
    @Override
    public String getNowContextId() {
        return null;
    }

    @Override
    public int getPatientIndex() {
        // The care team services put this index into their URL path, so index 0 gives a path like
        // "_2019/0/CareTeam/GetCareTeam".
        return login.patientIndex;
    }
}
