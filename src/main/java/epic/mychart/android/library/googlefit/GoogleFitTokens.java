package epic.mychart.android.library.googlefit;

/**
 * What Google's token service gave for the user's consent: the refresh token that later syncs
 * use, and an access token valid for a number of seconds.
 */
public class GoogleFitTokens {
    private final String refreshToken;
    private final String accessToken;
    private final long expiresIn;

    /**
     * refreshToken is null when the first token answer had none. expiresIn is relative; enableSync
     * turns it into an absolute time.
     */
    GoogleFitTokens(String refreshToken, String accessToken, long expiresIn) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Seconds the access token is valid for.
     */
    public long getExpiresIn() {
        return expiresIn;
    }
}
