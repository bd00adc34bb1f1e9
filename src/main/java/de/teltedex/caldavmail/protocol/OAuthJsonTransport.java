/*
 * Sends a form-encoded POST to an OAuth endpoint, runs it synchronously and returns a Reply
 * holding the status code, the parsed JSON object and any Retry-After delay.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Minimal form POST for OAuth calls with a size-limited JSON reply. */
final class OAuthJsonTransport {
  private static final int MAX_RESPONSE_BYTES = 131_072;

  record Reply(int status, JsonObject body, long retryAfterMillis) {
    boolean successful() {
      return status >= 200 && status < 300;
    }

    /** Keeps the reply body out of logs and debug output. */
    @Override
    public String toString() {
      return "OAuthReply(status=" + status + ",[redacted])";
    }
  }

  static Reply post(OkHttpClient http, HttpUrl endpoint, FormBody.Builder form, String provider)
      throws IOException {
    Request request = new Request.Builder().url(endpoint).post(form.build()).build();
    try (Response response = http.newCall(request).execute()) {
      // Peeking one byte past the limit lets a reply of exactly 131,072 bytes through while a
      // longer one shows up as 131,073 buffered bytes.
      ResponseBody body = response.peekBody(MAX_RESPONSE_BYTES + 1L);
      if (body.contentLength() > MAX_RESPONSE_BYTES) {
        throw new IOException(provider + "-Anmeldeantwort ist zu groß.");
      }
      // A non-2xx reply whose body isn't a JSON object still returns this empty object so the
      // caller can read the status; only a 2xx reply with a malformed body throws.
      JsonObject json = new JsonObject();
      try {
        json = JsonParser.parseString(body.string()).getAsJsonObject();
      } catch (RuntimeException malformed) {
        if (response.isSuccessful()) {
          throw new IOException("Ungültige " + provider + "-Anmeldeantwort.");
        }
      }
      String retry = response.header("Retry-After", "");
      // Only whole seconds of 1 to 9 digits count, so "30" gives 30000 ms, while an HTTP-date or a
      // missing header gives 0.
      long retryMillis = retry.matches("[0-9]{1,9}") ? Long.parseLong(retry) * 1000L : 0L;
      return new Reply(response.code(), json, retryMillis);
    }
  }
}
