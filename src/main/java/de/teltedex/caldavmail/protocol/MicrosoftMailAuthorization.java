/*
 * Runs the OAuth 2.0 device authorization grant against Microsoft's identity endpoint to get IMAP
 * and SMTP access tokens plus a refresh token. begin() requests a device code and checks the
 * returned sign-in page. The caller shows DeviceCode.userCode() and verificationUri(), then calls
 * poll() repeatedly, waiting retryAfterMillis between calls, until a status other than WAITING
 * arrives; only an AUTHORIZED result carries Tokens. Later, refresh() trades a stored refresh
 * token for new Tokens. Each DeviceCode keeps its own mutable polling state, guarded by locking on
 * that object, and every time value comes from a millisecond clock that isn't epoch time.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class MicrosoftMailAuthorization {
    private static final String SCOPES =
        "https://outlook.office.com/IMAP.AccessAsUser.All " +
        "https://outlook.office.com/SMTP.Send offline_access";
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    /**
     * Hosts accepted for the sign-in page the user is sent to, matched after lowercasing.
     */
    private static final Set<String> VERIFICATION_HOSTS = Set.of(
        "microsoft.com",
        "www.microsoft.com",
        "login.microsoftonline.com"
    );

    private final HttpUrl endpoint;
    private final String clientId;
    private final LongSupplier clockMillis;
    private final OkHttpClient http = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(Duration.ofSeconds(20))
        .build();

    public MicrosoftMailAuthorization(String clientId) {
        // A monotonic millisecond clock from System.nanoTime, so expiry and poll times ignore
        // wall-clock changes but are not epoch times.
        this(clientId, HttpUrl.get("https://login.microsoftonline.com/common/oauth2/v2.0/"), () -> System.nanoTime() / 1_000_000L);
    }

    MicrosoftMailAuthorization(String clientId, HttpUrl endpoint, LongSupplier clockMillis) {
        // Only GUID-shaped ids pass; UUID.toString then normalizes them, so an uppercase id is
        // sent in lowercase.
        if (clientId == null || !clientId.matches("[0-9A-Fa-f]{8}(?:-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}")) {
            throw new IllegalArgumentException("Microsoft-Entra-Client-ID fehlt oder ist ungültig.");
        }
        this.clientId = UUID.fromString(clientId).toString();
        this.endpoint = endpoint;
        this.clockMillis = clockMillis;
    }

    public enum PollStatus { WAITING, AUTHORIZED, DECLINED, EXPIRED, CLOSED }

    /**
     * One pending sign-in; the device code itself is sent only by poll(), and intervalMillis grows
     * on slow_down, HTTP 429 or transport errors.
     */
    public static final class DeviceCode {
        private final MicrosoftMailAuthorization owner;
        private final String privateCode, userCode;
        private final URI verificationUri;
        private final long expiresAt;
        private long intervalMillis, nextPollAt;
        private PollStatus terminalStatus;

        private DeviceCode(MicrosoftMailAuthorization owner, String privateCode, String userCode, URI verificationUri, long startedAt, long lifetime, long intervalMillis) {
            this.owner = owner;
            this.privateCode = privateCode;
            this.userCode = userCode;
            this.verificationUri = verificationUri;
            this.expiresAt = startedAt + lifetime;
            this.intervalMillis = intervalMillis;
            this.nextPollAt = startedAt + intervalMillis;
        }

        public String userCode() { return userCode; }
        public URI verificationUri() { return verificationUri; }
    }

    public static final class Tokens {
        private final String accessToken, refreshToken;
        private final long expiresInSeconds;
        private Tokens(String accessToken, String refreshToken, long expiresInSeconds) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInSeconds = expiresInSeconds;
        }
        public String accessToken() { return accessToken; }
        public String refreshToken() { return refreshToken; }
        public long expiresInSeconds() { return expiresInSeconds; }
    }

    /**
     * retryAfterMillis is non-zero only for WAITING, and tokens is non-null only for AUTHORIZED.
     */
    public record PollResult(PollStatus status, long retryAfterMillis, Tokens tokens) {}

    public static final class ReauthorizationRequired extends IOException {
        private ReauthorizationRequired() { super("Bitte erneut bei Microsoft anmelden."); }
    }

    public DeviceCode begin() throws IOException {
        // Read before the request, so network delay counts against the lifetime and never extends
        // it.
        long startedAt = clockMillis.getAsLong();
        OAuthJsonTransport.Reply response = post("devicecode", form()
            .add("scope", SCOPES));
        if (!response.successful()) {
            throw new IOException("Die Microsoft-Anmeldung konnte nicht gestartet werden.");
        }
        JsonObject json = response.body();
        URI uri;
        try {
            uri = URI.create(required(json, "verification_uri"));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Ungültige Microsoft-Anmeldeseite.");
        }
        // Requires https, an allowed host, no user info and the default or 443 port before the
        // page is handed out.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null ||
                !VERIFICATION_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT)) ||
                uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new IOException("Ungültige Microsoft-Anmeldeseite.");
        }
        // Example: expires_in 900 and interval 5 give expiresAt = startedAt + 900000 and a first
        // poll allowed at startedAt + 5000.
        return new DeviceCode(this,
            required(json, "device_code"),
            required(json, "user_code"),
            uri,
            startedAt,
            positiveSeconds(json, "expires_in") * 1000L,
            interval(json) * 1000L);
    }

    public PollResult poll(DeviceCode code) throws IOException {
        if (code == null || code.owner != this) throw new IllegalArgumentException("Fremde Microsoft-Anmeldung.");
        // The lock spans the network call, so concurrent polls of one code run in turn and each
        // sees the other's state.
        synchronized (code) {
            if (code.terminalStatus != null) return new PollResult(code.terminalStatus, 0, null);
            long now = clockMillis.getAsLong();
            if (now >= code.expiresAt) return close(code, PollStatus.EXPIRED);
            if (now < code.nextPollAt) return waiting(code, now);
            OAuthJsonTransport.Reply response;
            try {
                response = post("token", form()
                    .add("grant_type", DEVICE_GRANT)
                    .add("device_code", code.privateCode));
            } catch (IOException failure) {
                // Back off exponentially on transport errors, capped by the remaining lifetime
                code.intervalMillis = Math.min(code.intervalMillis * 2, Math.max(code.intervalMillis, code.expiresAt - now));
                // Scheduled from a fresh clock reading with the doubled interval: 5000 ms with
                // 600000 ms left becomes 10000, but with only 3000 ms left it stays 5000, since it
                // never shrinks.
                code.nextPollAt = clockMillis.getAsLong() + code.intervalMillis;
                throw failure;
            }
            // Read again because the request may take seconds; the expiry check and the next
            // schedule use the time after the reply.
            now = clockMillis.getAsLong();
            if (response.successful()) {
                // Stored as CLOSED rather than AUTHORIZED, so the tokens are handed out once and a
                // repeated poll returns CLOSED without them.
                code.terminalStatus = PollStatus.CLOSED;
                // Passing null means a reply without refresh_token fails, since the device flow
                // has no earlier refresh token to keep.
                return new PollResult(PollStatus.AUTHORIZED, 0,
                    tokens(response.body(), null));
            }
            String error = text(response.body(), "error");
            if ("authorization_declined".equals(error) || "access_denied".equals(error)) {
                return close(code, PollStatus.DECLINED);
            }
            if ("expired_token".equals(error) || now >= code.expiresAt) {
                return close(code, PollStatus.EXPIRED);
            }
            // slow_down or HTTP 429 adds 5 s for good: a 5000 ms interval becomes 10000 ms for all
            // later polls.
            if ("slow_down".equals(error) || response.status() == 429) code.intervalMillis += 5_000;
            // A larger retryAfterMillis from the reply wins: an interval of 5000 with 30000 from
            // the reply schedules the next poll 30 s out.
            code.nextPollAt = now + Math.max(code.intervalMillis, response.retryAfterMillis());
            // Pending, throttled and server errors keep the code alive; any other error closes it
            // and throws.
            if ("authorization_pending".equals(error) || "slow_down".equals(error) ||
                    "temporarily_unavailable".equals(error) || response.status() == 429 ||
                    response.status() >= 500) return waiting(code, now);
            code.terminalStatus = PollStatus.CLOSED;
            throw new IOException("Microsoft hat die Anmeldung abgelehnt.");
        }
    }

    public Tokens refresh(String refreshToken) throws IOException {
        if (refreshToken == null || refreshToken.isBlank()) throw new ReauthorizationRequired();
        OAuthJsonTransport.Reply response = post("token", form()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("scope", SCOPES));
        // The old refresh token is kept when the reply carries no new one.
        if (response.successful()) return tokens(response.body(), refreshToken);
        String error = text(response.body(), "error");
        // Only these two errors mean the grant itself is gone; anything else becomes a plain
        // IOException.
        if ("invalid_grant".equals(error) || "interaction_required".equals(error)) {
            throw new ReauthorizationRequired();
        }
        throw new IOException("Microsoft konnte die Anmeldung nicht erneuern.");
    }

    private FormBody.Builder form() {
        return new FormBody.Builder().add("client_id", clientId);
    }

    private OAuthJsonTransport.Reply post(String path, FormBody.Builder form) throws IOException {
        return OAuthJsonTransport.post(http, endpoint.newBuilder()
            .addPathSegment(path).build(), form, "Microsoft");
    }

    private static PollResult waiting(DeviceCode code, long now) {
        // Caps the wait at expiry: now 1000, nextPollAt 6000 and expiresAt 4000 give 3000 ms,
        // after which poll reports EXPIRED.
        return new PollResult(PollStatus.WAITING, Math.min(code.nextPollAt, code.expiresAt) - now, null);
    }

    private static PollResult close(DeviceCode code, PollStatus status) {
        code.terminalStatus = status;
        return new PollResult(status, 0, null);
    }

    private static Tokens tokens(JsonObject json, String previousRefreshToken) throws IOException {
        if (!"Bearer".equalsIgnoreCase(required(json, "token_type"))) {
            throw new IOException("Ungültiger Microsoft-Token-Typ.");
        }
        // A blank value counts as missing, so the previous refresh token is used, and with none
        // the call fails.
        String refresh = text(json, "refresh_token");
        if (refresh.isBlank()) refresh = previousRefreshToken;
        if (refresh == null || refresh.isBlank()) {
            throw new IOException("Microsoft hat keine dauerhafte Anmeldung ausgestellt.");
        }
        return new Tokens(required(json, "access_token"), refresh,
            positiveSeconds(json, "expires_in"));
    }

    /**
     * Returns the empty string for a missing key, JSON null, numbers, booleans, objects and
     * arrays, so callers only test isBlank.
     */
    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString() : "";
    }

    private static String required(JsonObject json, String key) throws IOException {
        String value = text(json, key);
        if (value.isBlank()) throw new IOException("Microsoft-Anmeldeantwort ist unvollständig.");
        return value;
    }

    private static int positiveSeconds(JsonObject json, String key) throws IOException {
        JsonElement value = json.get(key);
        // Accepts 1 to 999999999, as a JSON number or string, with no sign, leading zero or
        // fraction; nine digits keep getAsInt in range.
        if (value == null || !value.isJsonPrimitive() || !value.getAsString().matches("[1-9][0-9]{0,8}")) {
            throw new IOException("Ungültige Laufzeit in der Microsoft-Anmeldeantwort.");
        }
        return value.getAsInt();
    }

    private static int interval(JsonObject json) throws IOException {
        return json.has("interval") ? positiveSeconds(json, "interval") : 5;
    }
}
