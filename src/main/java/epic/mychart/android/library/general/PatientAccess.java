/*
 * Represents one patient record the session can act for. It is built either from a login
 * patient-access entry and its list position, or from the logged-in user's own response. Identity,
 * equality and hashing rest on the account id. Colors, web service urls and tokens are looked up
 * through the session store on each call rather than held here. Photos are loaded lazily and
 * cached: a picked device uri first, then base64 data from the server, then, if asked for, a drawn
 * portrait.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A patient whose record the logged-in user may open: their own or one they are a proxy for. It
 * has its place in the session's list, which the web services use as the patient index.
 */
public class PatientAccess implements IWPPatient, IPEPatient, IPEPatientIndex {
    private final String accountId;
    private final String patientId;
    private final String name;
    private String nickname;
    /**
     * An index into the person color palette; values outside it fall back to the organization's
     * default color.
     */
    private int colorIndex;
    private String photoBase64;
    /**
     * Decoded photo cached by getPhoto; setPhotoUri and a null updatePhoto reset it.
     */
    private Bitmap photo;
    private Uri photoUri;
    private final String nowContextId;
    private final List<String> tags = new ArrayList<>();
    private final List<String> securityPoints = new ArrayList<>();
    /**
     * Position in the session's patient list; -1 for the user's own record built from the login
     * response.
     */
    private final int patientIndex;

    public PatientAccess(com.brivitra.patientengagement.authentication.login.models.PatientAccess source, int index) {
        // The WPRID is preferred, and the account id is used only when the WPRID is null, so
        // getAccountId, getIdentifier and getWPRID all return the same value.
        accountId = source.getWPRID() != null ? source.getWPRID() : source.getAccountID();
        patientId = source.getPatientID();
        name = source.getName();
        nickname = source.getDisplayName();
        colorIndex = source.getColorIndex();
        photoBase64 = source.getPhotoBase64();
        nowContextId = source.getNowContextID();
        if (source.getTags() != null) {
            tags.addAll(source.getTags());
        }
        if (source.getEnabledFeatures() != null) {
            for (String point : source.getEnabledFeatures()) {
                // Stored in upper case with a fixed locale, matching hasSecurityPoint, so checks
                // ignore case and don't depend on the device language.
                securityPoints.add(point.toUpperCase(java.util.Locale.US));
            }
        }
        patientIndex = index;
    }

    /**
     * The logged-in user as a patient of their own record.
     */
    public PatientAccess(AuthenticateResponse user) {
        accountId = user.getAccountId();
        patientId = user.getAccountId();
        name = user.getName();
        nickname = user.getNickname();
        colorIndex = user.getColorIndex();
        // There is no server photo for the user, so getPhoto falls to the device photo or the
        // portrait.
        photoBase64 = "";
        nowContextId = user.getNowContextId();
        tags.addAll(user.getTags());
        securityPoints.addAll(user.getEnabledFeatures());
        patientIndex = -1;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getIdentifier() {
        return accountId;
    }

    @Override
    public String getWPRID() {
        return accountId;
    }

    @Override
    public String getPatientId() {
        return patientId;
    }

    @Override
    public int getPatientIndex() {
        return patientIndex;
    }

    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullname() {
        return name;
    }

    @Override
    public String getNickname() {
        // A null or blank nickname falls back to the full name.
        return StringUtils.isNullOrWhiteSpace(nickname) ? name : nickname;
    }

    @Override
    public String getNickname(Context context, boolean forceLoad) {
        return getNickname();
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Whether this is someone else's record, which the user opens as their proxy.
     */
    public boolean isProxyAccess() {
        AuthenticateResponse user = SessionStore.getUser();
        // Also true when nobody is logged in, since any record then counts as not the user's own.
        return user == null || !Objects.equals(user.getAccountId(), accountId);
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // Both sides are upper-cased with the US locale, so "billing" matches a stored "BILLING";
        // null never matches.
        return securityPoint != null && securityPoints.contains(securityPoint.toUpperCase(java.util.Locale.US));
    }

    @Override
    public int getColor(Context context) {
        WebServer server = SessionStore.getServer();
        // 0 means no color. With no server, 0 is returned as is. With an index outside the
        // palette, the organization's default color is used instead.
        int color = server == null ? 0 : server.getColorScheme().getColorForIndex(context, colorIndex);
        return color != 0 || server == null ? color : server.getColorScheme().getDefaultColor(context, SessionStore.getUser());
    }

    @Override
    public int getTextColor(Context context) {
        WebServer server = SessionStore.getServer();
        int color = server == null ? 0 : server.getColorScheme().getTextColorForIndex(context, colorIndex);
        return color != 0 || server == null ? color : server.getColorScheme().getDefaultTextColor(context, SessionStore.getUser());
    }

    @Override
    public Bitmap getPhoto(Context context) {
        return getPhoto(context, true);
    }

    /**
     * The patient's photo: the one picked on the device, else the server's, else (when asked) a
     * portrait with the initials.
     */
    @Override
    public Bitmap getPhoto(Context context, boolean defaultIfUnavailable) {
        // A picked photo is read once and cached. If it can't be opened, photo stays null and the
        // server photo is tried next.
        if (photo == null && photoUri != null && context != null) {
            try (java.io.InputStream in = context.getContentResolver().openInputStream(photoUri)) {
                photo = BitmapFactory.decodeStream(in);
            } catch (java.io.IOException | SecurityException ignored) {
                // the picked photo is gone; fall back below
            }
        }
        if (photo == null && !StringUtils.isNullOrEmpty(photoBase64)) {
            byte[] data = Base64.decode(photoBase64, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        // The portrait is not cached, so it is drawn again on each call, 150dp in size, from the
        // patient's color and nickname.
        if (photo == null && defaultIfUnavailable && context != null) {
            return UiUtil.createPortrait(context, null, getColor(context), getNickname(), (int) UiUtil.convertDpToPixels(context, 150));
        }
        return photo;
    }

    /**
     * The photo picked for the patient on the device; null goes back to the server's.
     */
    public void setPhotoUri(Uri uri) {
        photoUri = uri;
        // Dropping the cache makes the next getPhoto read the new source.
        photo = null;
    }

    @Override
    public void updateColorIndex(int index) {
        colorIndex = index;
    }

    @Override
    public void updateNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(Bitmap photo) {
        // A non-null bitmap is served from the cache without rereading the uri. Null clears every
        // source, so only the portrait can follow.
        this.photo = photo;
        if (photo == null) {
            photoBase64 = "";
            photoUri = null;
        }
    }

    @Override
    public String getWebServiceUrl(UrlType type) {
        AuthenticateResponse user = SessionStore.getUser();
        // Urls and tokens come from the logged-in user's session for every patient; both are null
        // when nobody is logged in.
        return user == null ? null : user.getWebServiceUrl(type);
    }

    @Override
    public String getToken(TokenType tokenType) {
        AuthenticateResponse user = SessionStore.getUser();
        return user == null ? null : user.getToken(tokenType);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only the account id, so two objects for the same account built
        // by different constructors are equal.
        return o instanceof PatientAccess && Objects.equals(((PatientAccess) o).accountId, accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(accountId);
    }
}
