package de.teltedex.caldavmail.protocol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Imports calendar files received by mail into a CalDAV calendar.
 */
public final class CalDavMailFileImporter {

    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");

    /**
     * Only HTTP/1.1, with no redirects and no retry. A PUT or DELETE is sent at most once and
     * never to a location the server names.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .protocols(List.of(Protocol.HTTP_1_1))
            .connectTimeout(Duration.ofSeconds(20))
            .writeTimeout(Duration.ofSeconds(30))
            .readTimeout(Duration.ofSeconds(60))
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            // No connection is kept for a later request: a write never goes over a connection
            // the server may have closed after its answer (HTTP/1.0 servers such as Radicale's).
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build();

    /** The stored calendar resource changed or appeared since it was read. */
    public static final class ImportChangedException extends IllegalStateException {
        public ImportChangedException() {
            super("Der Kalendertermin wurde inzwischen auf dem Server geändert.");
        }
    }

    /** The original resource does not exist (any more) on the server. */
    public static final class OriginalResourceMissingException extends IllegalStateException {
        public OriginalResourceMissingException() {
            super("Die Kalenderressource ist auf dem Server nicht vorhanden.");
        }
    }

    /** The create was not sent; the cause is what stopped it before the PUT. */
    public static final class OriginalCreateNotStartedException extends IllegalStateException {
        public OriginalCreateNotStartedException(Throwable cause) {
            super("Die Kalenderressource wurde nicht angelegt.", cause);
        }
    }

    /** The delete was not sent; the cause is what stopped it before the DELETE. */
    public static final class OriginalDeleteNotStartedException extends IllegalStateException {
        public OriginalDeleteNotStartedException(Throwable cause) {
            super("Die Kalenderressource wurde nicht gelöscht.", cause);
        }
    }

    /** imported is false when the calendar already holds the UID; existingVersion is then its ETag. */
    public record ImportResult(boolean imported, List<CalendarEventInfo> events, String existingVersion) { }

    public record OriginalResource(String href, String etag, String data) { }

    /**
     * Stores a calendar file received by mail as a new resource of the calendar. When the calendar
     * already holds its UID nothing is written and the stored events come back with their ETag.
     */
    public ImportResult importFile(ConnectionSettings settings, String calendarUrl, String text,
            String expectedUid, Runnable active) throws Exception {
        List<CalendarFileCodec.FileEvent> events = CalendarFileCodec.readMailImport(text);
        String uid = events.get(0).event().getUid();
        // A null or blank expectedUid skips this check. Only the first event's UID is compared.
        if (expectedUid != null && !expectedUid.isBlank() && !expectedUid.equals(uid)) {
            throw new IllegalArgumentException("Die Kalenderdatei gehört zu einem anderen Termin.");
        }
        // active runs before each server step. Whatever it throws stops the import before the next
        // request.
        active.run();
        CalDavEventReader reader = new CalDavEventReader();
        // A UID already present means nothing is written. The first stored event's ETag is what a
        // later replaceFile needs.
        List<CalendarEventInfo> existing = reader.findByUid(settings, calendarUrl, uid);
        if (!existing.isEmpty()) {
            return new ImportResult(false, existing, existing.get(0).getEtag());
        }
        active.run();
        String href = resourceUrl(calendarUrl, uid);
        // The stored copy marks organizer and attendees with SCHEDULE-AGENT=CLIENT, so storing it
        // sends no scheduling messages.
        String data = CalendarFileCodec.forCalDavResource(withoutServerScheduling(text));
        // An empty version makes put send If-None-Match: *. A resource that appeared at href
        // meanwhile then answers 412 and ends in ImportChangedException instead of being
        // overwritten.
        put(settings, calendarUrl, href, data, "", false);
        active.run();
        // The events are read back so the caller gets them as the server stored them.
        return new ImportResult(true, reader.findByUid(settings, calendarUrl, uid), "");
    }

    /**
     * Merges a calendar file received by mail into the stored resource of its UID. The stored
     * resource must still have the ETag [expectedVersion] the caller saw.
     */
    public ImportResult replaceFile(ConnectionSettings settings, String calendarUrl, String text,
            String expectedUid, String expectedVersion, Runnable active) throws Exception {
        CalDavEventReader reader = new CalDavEventReader();
        List<CalendarEventInfo> existing = reader.findByUid(settings, calendarUrl, expectedUid);
        // A UID with no resource any more counts as a change since the caller looked.
        if (existing.isEmpty()) throw new ImportChangedException();
        String href = existing.get(0).getResourceUrl();
        active.run();
        // A fresh GET gives both the data to merge into and the ETag the PUT is conditioned on.
        OriginalResource current = get(settings, calendarUrl, href);
        // A null expectedVersion is always treated as changed.
        if (expectedVersion == null || !CalDavEntityTag.equivalent(expectedVersion, current.etag())) {
            throw new ImportChangedException();
        }
        String merged = CalendarFileCodec.mergeMailImport(current.data(), text, expectedUid);
        active.run();
        // If-Match on the ETag just read: a change between this GET and the PUT ends in 412 and
        // ImportChangedException.
        put(settings, calendarUrl, href, merged, current.etag(), false);
        return new ImportResult(true, reader.findByUid(settings, calendarUrl, expectedUid), "");
    }

    public OriginalResource readOriginalResource(ConnectionSettings settings, String calendarUrl,
            String resourceUrl, String interpretationTimeZone, Runnable active) throws Exception {
        active.run();
        return get(settings, calendarUrl, resourceUrl);
    }

    public OriginalResource createOriginalResource(ConnectionSettings settings, String calendarUrl,
            String resourceUrl, String proposal, String interpretationTimeZone, Runnable active,
            Runnable beforeCreate) throws Exception {
        // Validation and beforeCreate run inside this try, so any RuntimeException they throw is
        // reported as not started. Failures of the PUT itself are not wrapped.
        try {
            active.run();
            // The parsed components are discarded. The call matters only for what it throws on a
            // proposal unreadable in that time zone.
            CalendarFileCodec.withTimeZoneContext(interpretationTimeZone,
                    () -> CalendarFileCodec.originalDocumentComponents(proposal));
            beforeCreate.run();
        } catch (RuntimeException error) {
            throw new OriginalCreateNotStartedException(error);
        }
        // If-None-Match: * makes an existing resource at resourceUrl end in ImportChangedException
        // rather than be overwritten.
        String etag = put(settings, calendarUrl, resourceUrl, proposal, "", false);
        return new OriginalResource(resourceUrl, etag, proposal);
    }

    public void deleteOriginalResource(ConnectionSettings settings, String calendarUrl,
            CalDavEventReader.CalendarResourceInfo expected, String interpretationTimeZone,
            Runnable active, Runnable beforeDelete) throws Exception {
        try {
            active.run();
            // The origin is checked inside the try, so an href on another origin counts as a
            // delete that was never sent.
            requireSameOrigin(calendarUrl, expected.href());
            beforeDelete.run();
        } catch (RuntimeException error) {
            throw new OriginalDeleteNotStartedException(error);
        }
        Request.Builder request = authorized(settings, expected.href()).delete();
        // Without an ETag the DELETE is unconditional.
        if (expected.etag() != null && !expected.etag().isBlank()) {
            request.header("If-Match", CalDavEntityTag.forIfMatch(expected.etag()));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.code() == 412) throw new ImportChangedException();
            // Unlike a 412, a 404 means the resource is gone rather than changed.
            if (response.code() == 404) throw new OriginalResourceMissingException();
            if (response.code() != 200 && response.code() != 204) {
                throw new IllegalStateException("CalDAV-Termin konnte nicht gelöscht werden (HTTP "
                        + response.code() + ").");
            }
        }
    }

    /**
     * Replaces a stored resource that still has the expected ETag. Unless the change is the
     * user's participation reply, a scheduling server is asked not to send a reply of its own
     * (RFC 6638 Schedule-Reply: F).
     */
    public OriginalResource replaceOriginalResource(ConnectionSettings settings, String calendarUrl,
            CalDavEventReader.CalendarResourceInfo expected, String replacement,
            String interpretationTimeZone, Runnable active, boolean participationReply) throws Exception {
        active.run();
        CalendarFileCodec.withTimeZoneContext(interpretationTimeZone,
                () -> CalendarFileCodec.originalDocumentComponents(replacement));
        // A blank ETag must not reach put, where a blank version means create with If-None-Match:
        // *.
        if (expected.etag() == null || expected.etag().isBlank()) throw new ImportChangedException();
        // Schedule-Reply: F is sent for every change except the participation reply.
        String etag = put(settings, calendarUrl, expected.href(), replacement, expected.etag(),
                !participationReply);
        return new OriginalResource(expected.href(), etag, replacement);
    }

    /** Whether the server schedules itself (DAV: calendar-auto-schedule in its OPTIONS answer). */
    public boolean supportsAutoScheduling(ConnectionSettings settings, String calendarUrl, Runnable active)
            throws Exception {
        active.run();
        Request request = authorized(settings, calendarUrl)
                .method("OPTIONS", null).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx answer counts as no auto-scheduling rather than an error.
            if (response.code() < 200 || response.code() >= 300) return false;
            // DAV may come as several headers, each a comma-separated list.
            for (String header : response.headers("DAV")) {
                for (String value : header.split(",")) {
                    if (value.trim().equalsIgnoreCase("calendar-auto-schedule")) return true;
                }
            }
            return false;
        }
    }

    private static String resourceUrl(String calendarUrl, String uid) {
        String base = calendarUrl.endsWith("/") ? calendarUrl : calendarUrl + "/";
        // URLEncoder writes a space as '+' and a literal '+' as %2B, so only spaces turn into %20.
        // For example, "a b+c@x" becomes "a%20b%2Bc%40x.ics".
        return base + URLEncoder.encode(uid, StandardCharsets.UTF_8).replace("+", "%20") + ".ics";
    }

    private static void requireSameOrigin(String calendarUrl, String resourceUrl) {
        CalDavSeriesMover.requireSameOrigin(HttpUrl.get(calendarUrl), HttpUrl.get(resourceUrl));
    }

    private static Request.Builder authorized(ConnectionSettings settings, String url) {
        return new Request.Builder().url(url).header("Authorization", Credentials.basic(
                settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8));
    }

    private OriginalResource get(ConnectionSettings settings, String calendarUrl, String resourceUrl)
            throws Exception {
        // The origin is checked before the Authorization header is built.
        requireSameOrigin(calendarUrl, resourceUrl);
        // identity asks for an uncompressed body and no-cache for a revalidated one, so the
        // returned data and ETag match the stored resource.
        Request request = authorized(settings, resourceUrl).header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache").get().build();
        try (Response response = DavHttpConnections.forRead(client).newCall(request).execute()) {
            // 410 counts as missing just like 404.
            if (response.code() == 404 || response.code() == 410) throw new OriginalResourceMissingException();
            if (response.code() != 200 || response.body() == null) {
                throw new IllegalStateException("CalDAV-Termin konnte nicht gelesen werden (HTTP "
                        + response.code() + ").");
            }
            // The ETag is "" when the server sends none.
            return new OriginalResource(resourceUrl, response.header("ETag", ""), response.body().string());
        }
    }

    /**
     * PUT with If-Match for a stored resource or If-None-Match: * for a new one. Returns the new
     * ETag, read back with a GET when the server sends none.
     */
    private String put(ConnectionSettings settings, String calendarUrl, String href, String data,
            String ifMatch, boolean withoutReply) throws Exception {
        requireSameOrigin(calendarUrl, href);
        Request.Builder request = authorized(settings, href).put(RequestBody.create(data, CALENDAR));
        if (ifMatch.isBlank()) request.header("If-None-Match", "*");
        else request.header("If-Match", CalDavEntityTag.forIfMatch(ifMatch));
        if (withoutReply) request.header("Schedule-Reply", "F");
        String etag;
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.code() == 412) throw new ImportChangedException();
            if (response.code() != 200 && response.code() != 201 && response.code() != 204) {
                throw new IllegalStateException("CalDAV-Termin konnte nicht gespeichert werden (HTTP "
                        + response.code() + ").");
            }
            etag = response.header("ETag", "");
        }
        // When the answer has no ETag, a GET supplies the stored one, so a later If-Match has a
        // version.
        return etag.isBlank() ? get(settings, calendarUrl, href).etag() : etag;
    }

    /**
     * Marks every ORGANIZER and ATTENDEE with SCHEDULE-AGENT=CLIENT, so a CalDAV server that
     * schedules (RFC 6638) sends no invitations or replies for an imported copy. All other lines
     * are copied as they are; a rewritten line is folded again at 75 octets.
     */
    static String withoutServerScheduling(String document) {
        StringBuilder result = new StringBuilder(document.length() + 64);
        // Each pass takes one logical line from start to offset, including its continuation lines
        // and line break.
        for (int offset = 0; offset < document.length();) {
            int start = offset;
            StringBuilder logical = new StringBuilder();
            boolean fold = false;
            do {
                int end = offset;
                while (end < document.length()
                        && document.charAt(end) != '\r' && document.charAt(end) != '\n')
                    end++;
                // A continuation line drops only its leading space or tab. For example,
                // "ATTENDEE;CN=A\r\n :mailto:a@x" unfolds to "ATTENDEE;CN=A:mailto:a@x".
                logical.append(document, fold ? offset + 1 : offset, end);
                offset = end;
                // The break character at offset is consumed. CRLF, a lone CR and a lone LF all end
                // a line.
                if (offset < document.length()
                        && document.charAt(offset++) == '\r' && offset < document.length()
                        && document.charAt(offset) == '\n') offset++;
                fold = offset < document.length()
                        && (document.charAt(offset) == ' ' || document.charAt(offset) == '\t');
            } while (fold);
            String line = logical.toString();
            // The property name ends at the first ';' or ':' and is compared case-insensitively.
            String name = line.split("[;:]", 2)[0];
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon < 0 || !(name.equalsIgnoreCase("ORGANIZER") || name.equalsIgnoreCase("ATTENDEE"))) {
                // Untouched lines are copied with their own folding and line endings, including a
                // missing final break.
                result.append(document, start, offset);
                continue;
            }
            String left = ICalendarInvitationParser.withParameter(line.substring(0, colon), "SCHEDULE-AGENT", "CLIENT");
            // A rewritten line is refolded and always ends in CRLF.
            appendFolded(result, left + line.substring(colon));
        }
        return result.toString();
    }

    private static void appendFolded(StringBuilder result, String line) {
        int bytes = 0;
        for (int index = 0; index < line.length();) {
            int codePoint = line.codePointAt(index);
            index += Character.charCount(codePoint);
            // This is the UTF-8 width of the code point, so a fold never splits a character.
            int width = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
            // A character that would pass 75 octets starts the next line. For example, 74 ASCII
            // characters followed by one 3-byte character fold after 74.
            if (bytes + width > 75) {
                result.append("\r\n ");
                // The continuation space counts as one octet, so later lines hold the space and at
                // most 74 more. For example, 100 ASCII characters give lines of 75 and 26 octets.
                bytes = 1;
            }
            result.appendCodePoint(codePoint);
            bytes += width;
        }
        result.append("\r\n");
    }
}
