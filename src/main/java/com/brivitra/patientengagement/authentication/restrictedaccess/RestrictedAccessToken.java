package com.brivitra.patientengagement.authentication.restrictedaccess;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A token that lets this device open the record of the user it was made for, for one purpose,
 * without a login, as the device keeps it.
 */
public class RestrictedAccessToken implements IAuthenticationComponentAPI.IRestrictedAccessToken {
    /**
     * These serialized names are the form the device stores. If they are renamed, tokens saved
     * earlier read back with null fields.
     */
    @SerializedName("Token")
    private String token;
    @SerializedName("TokenType")
    private IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType;
    @SerializedName("ServerIdentifier")
    private String serverIdentifier;
    @SerializedName("Username")
    private String username;
    @SerializedName("Expiration")
    private long expiration;

    RestrictedAccessToken(String token, IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType, String serverIdentifier,
                          String username, long expiration) {
        this.token = token;
        this.tokenType = tokenType;
        this.serverIdentifier = serverIdentifier;
        this.username = username;
        this.expiration = expiration;
    }

    /**
     * Past the time, in milliseconds since 1970, that the server gave it.
     */
    @Override
    public boolean isExpired() {
        // The token is already expired at the exact expiration millisecond.
        return System.currentTimeMillis() >= expiration;
    }

    @Override
    public boolean isValid() {
        // A token is valid only if it has a non-empty token string and has not expired.
        return !StringUtils.isNullOrEmpty(token) && !isExpired();
    }

    @Override
    public String getToken() {
        return token;
    }

    /**
     * The name of its {@link IAuthenticationComponentAPI.RestrictedAccessTokenType}.
     */
    @Override
    public String getTokenType() {
        // A missing type gives null, not a name.
        return tokenType == null ? null : tokenType.name();
    }

    @Override
    public String getServerIdentifier() {
        return serverIdentifier;
    }

    @Override
    public String getUsername() {
        return username;
    }
}
