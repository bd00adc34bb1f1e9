/*
 * Holds one signed-in cloud account session: user id, email, display name, device id, an access
 * token and a refresh token with an expiry for each, and the account plan. All fields are final.
 * The constructor stores values unchecked, so null strings and zero expiries pass through as
 * given.
 */
package de.teltedex.caldavmail.protocol;

public final class MorgaCloudSessionData {
    private final String userId;
    private final String email;
    private final String displayName;
    private final String deviceId;
    private final String accessToken;
    private final String refreshToken;
    private final long accessExpiresAtEpochMillis;
    private final long refreshExpiresAtEpochMillis;
    private final String accountPlan;

    /**
     * Arguments are positional, with the two token Strings side by side and the two long expiries
     * side by side, so swapping either pair still compiles.
     */
    public MorgaCloudSessionData(String userId, String email, String displayName, String deviceId, String accessToken, String refreshToken, long accessExpiresAtEpochMillis, long refreshExpiresAtEpochMillis, String accountPlan) {
        this.userId = userId;
        this.email = email;
        this.displayName = displayName;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessExpiresAtEpochMillis = accessExpiresAtEpochMillis;
        this.refreshExpiresAtEpochMillis = refreshExpiresAtEpochMillis;
        this.accountPlan = accountPlan;
    }

    public String getUserId() { return userId; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getDeviceId() { return deviceId; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public long getAccessExpiresAtEpochMillis() { return accessExpiresAtEpochMillis; }
    public long getRefreshExpiresAtEpochMillis() { return refreshExpiresAtEpochMillis; }
    public String getAccountPlan() { return accountPlan; }
}
