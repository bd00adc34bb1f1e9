/*
 * Looks up places by text through an HTTP endpoint and turns the JSON array it returns into
 * checked Place records. search validates the query, sends a GET with a q parameter, reads the
 * body up to a byte cap and passes the text to decode, which checks each entry field by field
 * through text. A failure on any of these steps surfaces as the same generic IOException from
 * failed.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Looks up places and their time zones through a remote search endpoint. */
public final class PlaceTimeZoneSearchClient {
  public record Place(long id, String name, String region, String country, String countryCode,
                      double latitude, double longitude, String timeZoneId) {}

  private static final int MAX_BYTES = 512 * 1024;
  private final HttpUrl endpoint;
  private final OkHttpClient http;

  public PlaceTimeZoneSearchClient() {
    // The setting morga.placeSearchUrl points the search at another server (a local one here).
    this(HttpUrl.get(System.getProperty("morga.placeSearchUrl", "https://places.example/resources/search_place.php")));
  }

  PlaceTimeZoneSearchClient(HttpUrl endpoint) {
    this.endpoint = endpoint;
    // Redirects are not followed, so a 3xx reply counts as unsuccessful and search fails on it.
    http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).build();
  }

  public List<Place> search(String rawQuery) throws IOException {
    String query = rawQuery.trim();
    // Length is counted in code points, so a surrogate pair counts once. After trimming, fewer
    // than 3 returns an empty list without any request, while more than 100 or any control
    // character fails.
    int length = query.codePointCount(0, query.length());
    if (length < 3) return List.of();
    if (length > 100 || query.codePoints().anyMatch(Character::isISOControl)) throw failed();
    Request request = new Request.Builder()
        .url(endpoint.newBuilder().addQueryParameter("q", query).build())
        .header("Accept", "application/json").get().build();
    try (Response response = http.newCall(request).execute()) {
      if (!response.isSuccessful() || response.body() == null) throw failed();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream input = response.body().byteStream();
      byte[] buffer = new byte[8192];
      // Each read is capped at what remains up to one byte past MAX_BYTES, so an oversized body is
      // detected after at most MAX_BYTES + 1 bytes instead of being read in full.
      while (out.size() <= MAX_BYTES) {
        int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - out.size()));
        if (read < 0) break;
        out.write(buffer, 0, read);
      }
      byte[] bytes = out.toByteArray();
      if (bytes.length > MAX_BYTES) throw failed();
      return decode(new String(bytes, StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException error) {
      throw failed();
    }
  }

  static List<Place> decode(String raw) throws IOException {
    try {
      JsonElement root = JsonParser.parseString(raw);
      if (!root.isJsonArray() || root.getAsJsonArray().size() > 15) throw failed();
      LinkedHashMap<Long, Place> results = new LinkedHashMap<>();
      for (JsonElement element : root.getAsJsonArray()) {
        JsonObject object = element.getAsJsonObject();
        // Parsing through BigDecimal accepts "42" or "42.0" as 42, but "42.5" or a value beyond
        // the long range throws ArithmeticException, which the catch below turns into a failure.
        long id = new BigDecimal(object.get("geonameid").getAsString()).longValueExact();
        String name = text(object, "name", 200, false);
        String region = text(object, "region", 200, true);
        String country = text(object, "country", 200, true);
        String countryCode = text(object, "country_code", 2, false);
        double latitude = object.get("latitude").getAsDouble();
        double longitude = object.get("longitude").getAsDouble();
        String timeZoneId = text(object, "timezone", 128, true);
        if (id <= 0 || !countryCode.matches("[A-Z]{2}") || !Double.isFinite(latitude)
            || !Double.isFinite(longitude) || latitude < -90 || latitude > 90
            || longitude < -180 || longitude > 180) throw failed();
        Place place = new Place(id, name, region, country, countryCode, latitude, longitude, timeZoneId);
        // Ids keep their order of arrival. An identical repeated entry is dropped, but the same id
        // with different fields fails the whole reply.
        Place existing = results.putIfAbsent(id, place);
        if (existing != null && !existing.equals(place)) throw failed();
      }
      return List.copyOf(results.values());
    } catch (RuntimeException error) {
      throw failed();
    }
  }

  private static String text(JsonObject object, String field, int maxLength, boolean optional)
      throws IOException {
    JsonElement element = object.get(field);
    // An optional field that is absent or JSON null becomes "". Any other value must be a JSON
    // string, at most maxLength UTF-16 units long after trimming, free of control characters, and
    // non-empty if the field is required.
    if (optional && (element == null || element.isJsonNull())) return "";
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      throw failed();
    }
    String value = element.getAsString().trim();
    if ((!optional && value.isEmpty()) || value.length() > maxLength
        || value.codePoints().anyMatch(Character::isISOControl)) throw failed();
    return value;
  }

  private static IOException failed() {
    return new IOException("places.search_failed");
  }
}
