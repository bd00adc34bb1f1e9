/*
 * Holds an access token, a refresh token and an expiry for each: the token fields of
 * MorgaCloudSessionData without the account identity.
 */
package de.teltedex.caldavmail.protocol;

public final class MorgaCloudTokensData {
    private final String accessToken;
    private final String refreshToken;
    private final long accessExpiresAtEpochMillis;
    private final long refreshExpiresAtEpochMillis;

    /**
     * No validation: null tokens or zero expiries are stored as given.
     */
    public MorgaCloudTokensData(String accessToken, String refreshToken, long accessExpiresAtEpochMillis, long refreshExpiresAtEpochMillis) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessExpiresAtEpochMillis = accessExpiresAtEpochMillis;
        this.refreshExpiresAtEpochMillis = refreshExpiresAtEpochMillis;
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public long getAccessExpiresAtEpochMillis() { return accessExpiresAtEpochMillis; }
    public long getRefreshExpiresAtEpochMillis() { return refreshExpiresAtEpochMillis; }
}
