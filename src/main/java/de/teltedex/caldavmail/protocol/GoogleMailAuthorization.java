/*
 * Runs Gmail sign-in as an OAuth 2.0 authorization-code flow with PKCE, plus later token refresh.
 * begin checks a loopback redirect and returns an Attempt holding a fresh verifier, a state value
 * and a ten-minute deadline. complete checks the browser callback against that Attempt, marks it
 * closed and exchanges the code. refresh trades a stored refresh token for new tokens. Both
 * exchanges post a form through OAuthJsonTransport, and tokens checks the JSON reply; deadlines
 * come from the shared clockMillis supplier.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** OAuth 2.0 with PKCE for Gmail access through a local loopback redirect. */
public final class GoogleMailAuthorization {
   public static final String MAIL_SCOPE = "https://mail.google.com/";
   private final String clientId, clientSecret;
   private final HttpUrl authorizationEndpoint, tokenEndpoint;
   private final LongSupplier clockMillis;
   /**
    * Redirects are not followed, so a redirecting token endpoint hands its redirect reply to
    * OAuthJsonTransport unchanged; each call is capped at 20 seconds.
    */
   private final OkHttpClient http = new OkHttpClient.Builder()
           .followRedirects(false).followSslRedirects(false).callTimeout(Duration.ofSeconds(20))
           .build();

   public GoogleMailAuthorization(String clientId, String clientSecret) {
      // The default clock is System.nanoTime in milliseconds. It is monotonic but has no fixed
      // origin, so its values are only compared with each other, as isExpired does.
      this(clientId, clientSecret, HttpUrl.get("https://accounts.google.com/o/oauth2/v2/auth"),
              HttpUrl.get("https://oauth2.googleapis.com/token"), () -> System.nanoTime() / 1_000_000);
   }

   /**
    * The endpoints and clock can be injected here. The client ID must be at most 256 characters
    * and end in .apps.googleusercontent.com after at least one letter, digit, dot, underscore or
    * hyphen. The secret must be non-blank and at most 4096 characters.
    */
   GoogleMailAuthorization(String clientId, String clientSecret, HttpUrl authorizationEndpoint,
                           HttpUrl tokenEndpoint, LongSupplier clockMillis) {
      if (clientId == null || clientId.length() > 256 ||
              !clientId.matches("[A-Za-z0-9._-]+\\.apps\\.googleusercontent\\.com"))
        throw new IllegalArgumentException("Google-Desktop-Client-ID fehlt oder ist ungültig.");
      if (clientSecret == null || clientSecret.isBlank() || clientSecret.length() > 4096)
        throw new IllegalArgumentException("Google-Desktop-Client-Konfiguration fehlt.");
      this.clientId = clientId; this.clientSecret = clientSecret;
      this.authorizationEndpoint = authorizationEndpoint; this.tokenEndpoint = tokenEndpoint;
      this.clockMillis = clockMillis;
   }

   /**
    * One pending sign-in. complete reads and sets closed while holding this object's lock, so each
    * Attempt can start at most one code exchange; close makes any later complete fail.
    */
   public static final class Attempt implements AutoCloseable {
      private final GoogleMailAuthorization owner;
      private final String verifier, state;
      private final URI redirect, authorizationUri;
      private final long expiresAt;
      private boolean closed;

      private Attempt(GoogleMailAuthorization owner, String verifier, String state, URI redirect,
                      long expiresAt, URI authorizationUri) {
         this.owner = owner; this.verifier = verifier; this.state = state;
         this.redirect = redirect; this.expiresAt = expiresAt; this.authorizationUri = authorizationUri;
      }
      public URI authorizationUri() { return authorizationUri; }
      public URI redirectUri() { return redirect; }
      /**
       * expiresAt is the creation time plus 600000 ms. An Attempt made at clock 5000 reports
       * expired once the clock reaches 605000.
       */
      public synchronized boolean isExpired() { return owner.clockMillis.getAsLong() >= expiresAt; }
      @Override public synchronized void close() { closed = true; }
      @Override public String toString() { return "GoogleAuthorizationAttempt([redacted])"; }
   }

   public static final class Tokens {
      private final String accessToken, refreshToken; private final int expiresInSeconds;
      private Tokens(String accessToken, String refreshToken, int expiresInSeconds) {
         this.accessToken = accessToken; this.refreshToken = refreshToken; this.expiresInSeconds = expiresInSeconds;
      }
      public String accessToken() { return accessToken; }
      public String refreshToken() { return refreshToken; }
      public int expiresInSeconds() { return expiresInSeconds; }
      @Override public String toString() { return "GoogleMailTokens([redacted])"; }
   }

   public static final class ReauthorizationRequired extends IOException {
      private ReauthorizationRequired() { super("Bitte erneut bei Google anmelden."); }
   }

   public static final class InvalidCallback extends IOException {
      private InvalidCallback() { super("Ungültige oder fremde Google-Anmeldeantwort."); }
   }

   public Attempt begin(URI redirect, String loginHint) {
      if (redirect == null || !"http".equals(redirect.getScheme()) ||
              !"127.0.0.1".equals(redirect.getHost()) || redirect.getPort() < 1 ||
              redirect.getPort() > 65535 || redirect.getUserInfo() != null ||
              redirect.getRawQuery() != null || redirect.getRawFragment() != null ||
              redirect.getRawPath() == null ||
              !redirect.getRawPath().matches("/[A-Za-z0-9_-]{16,128}"))
         throw new IllegalArgumentException("Ungültiger lokaler Google-Anmelderückweg.");
      // Each value is 32 random bytes, which base64url encodes without padding to 43 characters.
      String verifier = randomValue(), state = randomValue(), challenge;
      try {
         // This is the S256 challenge: base64url of the SHA-256 digest of the verifier's ASCII
         // bytes. The verifier is sent only later, in the token exchange.
         challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                 .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
      } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
      // access_type offline and prompt consent ask for a refresh token. tokens rejects a first
      // exchange that returns none.
      HttpUrl.Builder url = authorizationEndpoint.newBuilder()
              .addQueryParameter("client_id", clientId)
              .addQueryParameter("redirect_uri", redirect.toString())
              .addQueryParameter("response_type", "code").addQueryParameter("scope", MAIL_SCOPE)
              .addQueryParameter("access_type", "offline").addQueryParameter("prompt", "consent")
              .addQueryParameter("state", state).addQueryParameter("code_challenge", challenge)
              .addQueryParameter("code_challenge_method", "S256");
      if (loginHint != null && !loginHint.isBlank()) url.addQueryParameter("login_hint", loginHint.trim());
      return new Attempt(this, verifier, state, redirect, clockMillis.getAsLong() + 10 * 60 * 1000,
              url.build().uri());
   }

   public Tokens complete(Attempt attempt, URI callback) throws IOException {
      if (attempt == null || attempt.owner != this)
         throw new IllegalArgumentException("Fremde Google-Anmeldung.");
      String code;
      FormBody.Builder exchange;
      // Validation and the closed flag share one lock so that two callbacks arriving together
      // cannot both exchange a code. The network post runs after the lock is released.
      synchronized (attempt) {
         if (attempt.closed || attempt.isExpired())
            throw new IOException("Die Google-Anmeldung ist beendet oder abgelaufen.");
         // The callback must come back to exactly the scheme, host, port and raw path given in
         // begin, and must be at most 16 KiB long.
         if (callback == null || callback.toString().length() > 16 * 1024 ||
                 callback.getRawFragment() != null ||
                 !attempt.redirect.getScheme().equals(callback.getScheme()) ||
                 !attempt.redirect.getHost().equals(callback.getHost()) ||
                 attempt.redirect.getPort() != callback.getPort() ||
                 !attempt.redirect.getRawPath().equals(callback.getRawPath()) ||
                 callback.getUserInfo() != null)
            throw new InvalidCallback();
         HttpUrl query = HttpUrl.get(callback);
         // state must appear exactly once and match byte for byte. MessageDigest.isEqual compares
         // every byte. A missing state is already caught by the count check.
         if (query.queryParameterValues("state").size() != 1 || !MessageDigest.isEqual(
                 attempt.state.getBytes(StandardCharsets.UTF_8),
                 Objects.toString(query.queryParameter("state"), "")
                         .getBytes(StandardCharsets.UTF_8))) throw new InvalidCallback();
         code = query.queryParameter("code");
         // A provider error ends the Attempt, but only after the state has matched. A callback
         // rejected with InvalidCallback leaves the Attempt open until it expires.
         if (query.queryParameter("error") != null) { attempt.closed = true;
            throw new IOException("Die Google-Anmeldung wurde nicht freigegeben."); }
         // The code must appear once and be non-blank, at most 4096 characters and free of control
         // characters.
         if (query.queryParameterValues("code").size() != 1 || code == null || code.isBlank() ||
                 code.length() > 4096 || code.chars().anyMatch(Character::isISOControl))
            throw new InvalidCallback();
         // Closing before the post means a failed exchange still uses up the Attempt; a new
         // sign-in needs a new begin.
         attempt.closed = true;
         exchange = form().add("grant_type", "authorization_code").add("code", code)
                 .add("redirect_uri", attempt.redirect.toString())
                 .add("code_verifier", attempt.verifier);
      }
      var reply = post(exchange);
      if (!reply.successful()) throw new IOException("Google konnte die Anmeldung nicht abschließen.");
      // No earlier refresh token exists here, so the reply itself must contain one.
      return tokens(reply.body(), null);
   }

   /**
    * A missing token fails at once without a request. On success, the supplied token is kept if
    * Google sends no new one.
    */
   public Tokens refresh(String refreshToken) throws IOException {
      if (refreshToken == null || refreshToken.isBlank()) throw new ReauthorizationRequired();
      var response = post(form().add("grant_type", "refresh_token").add("refresh_token", refreshToken));
      if (response.successful()) return tokens(response.body(), refreshToken);
      // text returns an empty string when error is absent or not a string. That case falls through
      // to the generic IOException.
      if (Set.of("invalid_grant", "invalid_token").contains(text(response.body(), "error")))
         throw new ReauthorizationRequired();
      throw new IOException("Google konnte die Anmeldung nicht erneuern.");
   }

   /**
    * Both grant types send the client ID and secret in the form body.
    */
   private FormBody.Builder form() {
      return new FormBody.Builder().add("client_id", clientId).add("client_secret", clientSecret);
   }
   private OAuthJsonTransport.Reply post(FormBody.Builder form) throws IOException {
      return OAuthJsonTransport.post(http, tokenEndpoint, form, "Google");
   }

   private static Tokens tokens(JsonObject json, String previousRefresh) throws IOException {
      if (!"Bearer".equalsIgnoreCase(text(json, "token_type")))
         throw new IOException("Ungültiger Google-Token-Typ.");
      if (json.has("scope") && !Arrays.asList(text(json, "scope").split("\\s+"))
              .contains(MAIL_SCOPE))
         throw new ReauthorizationRequired();
      String access = text(json, "access_token"), refresh = text(json, "refresh_token");
      if (refresh.isBlank()) refresh = previousRefresh;
      if (access.isBlank() || access.chars().anyMatch(Character::isISOControl))
         throw new IOException("Ungültige Google-Anmeldeantwort.");
      if (refresh == null || refresh.isBlank())
         throw new IOException("Google hat keine dauerhafte Anmeldung ausgestellt.");
      JsonElement expiry = json.get("expires_in");
      // The pattern allows 1 to 999999999 with no leading zero, so getAsInt cannot overflow.
      // "3599" passes; "0", "-5" and "3599.5" fail.
      if (expiry == null || !expiry.isJsonPrimitive() || !expiry.getAsString().matches("[1-9][0-9]{0,8}"))
         throw new IOException("Ungültige Laufzeit in der Google-Anmeldeantwort.");
      return new Tokens(access, refresh, expiry.getAsInt());
   }

   /**
    * Absent, null, number, boolean and object values all become an empty string, so callers test
    * isBlank instead of null.
    */
   private static String text(JsonObject json, String name) {
      JsonElement value = json.get(name);
      return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
              ? value.getAsString() : "";
   }
   /**
    * A new SecureRandom is created for each call; begin calls this once for the verifier and once
    * for the state.
    */
   private static String randomValue() {
      byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
   }
}
