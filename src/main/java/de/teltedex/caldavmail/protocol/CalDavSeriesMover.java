/*
 * Moves a calendar series resource to another calendar on the same origin, either by WebDAV MOVE
 * or by copying and then deleting under conditions. Each step is checked against a strong ETag and
 * a SHA-256 digest of the body. fingerprint comes first: it reads the source and returns the
 * 32-byte digest that move and copyAndDelete later require. Both first check whether an earlier
 * attempt already finished, so a call can be retried. Any mismatch with the confirmed revision
 * counts as a version conflict. All requests share one session and carry Basic credentials and
 * no-cache headers.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

/**
 * Moves CalDAV recurring-series resources between calendars on one server.
 * Ambiguous destination state is never treated as a successful move.
 */
public final class CalDavSeriesMover {
    /** Thrown when the server rejects MOVE with HTTP 405 or 501. */
    public static final class MoveUnsupported extends IllegalStateException {
        MoveUnsupported(int code) {
            super("CalDAV-Server unterstützt MOVE nicht (HTTP " + code + ").");
        }
    }

    /** Thrown when the server does not evaluate If conditions on the destination copy. */
    public static final class CopyDeleteUnsupported
            extends IllegalStateException {
        CopyDeleteUnsupported() {
            super("Der CalDAV-Server bestätigt den Schutz der Zielkopie nicht."
                    + " Die Quelle wird nicht gelöscht; die Kopie bleibt"
                    + " erhalten.");
        }
    }

    /**
     * fingerprint is the SHA-256 of the raw body; etag is the ETag header as received and may be
     * null.
     */
    private record ResourceState(byte[] fingerprint, String etag) {}

    private static final MediaType CALENDAR = MediaType.get(
            "text/calendar; charset=utf-8");
    private final DavHttpConnections.Session transport;

    public CalDavSeriesMover() {
        this(new OkHttpClient());
    }

    CalDavSeriesMover(OkHttpClient httpClient) {
        transport = new DavHttpConnections.Session(httpClient);
    }

    /**
     * The expected ETag must pass requireStrongEtag, and the source must share the configured
     * calendar's origin; a missing source or a different ETag is a version conflict.
     */
    public byte[] fingerprint(ConnectionSettings settings, String resourceUrl,
                              String expectedEtag) throws Exception {
        requireStrongEtag(expectedEtag);
        var source = HttpUrl.get(resourceUrl);
        var calendar = HttpUrl.get(settings.getCalendarUrl());
        requireSameOrigin(calendar, source);
        var state = resourceState(settings, source);
        requireSourceRevision(state, expectedEtag);
        return state.fingerprint();
    }

    public String move(ConnectionSettings settings, String resourceUrl,
                       String destinationCalendarUrl, String expectedEtag,
                       byte[] expectedFingerprint) throws Exception {
        requireStrongEtag(expectedEtag);
        // 32 bytes is the SHA-256 length that resourceState produces.
        if (expectedFingerprint == null || expectedFingerprint.length != 32) {
            throw new IllegalArgumentException(
                    "Der Inhalt der Quellserie wurde nicht bestätigt.");
        }
        var source = HttpUrl.get(resourceUrl);
        var destinationCalendar = HttpUrl.get(destinationCalendarUrl);
        requireSameOrigin(HttpUrl.get(settings.getCalendarUrl()), source);
        requireSameOrigin(source, destinationCalendar);
        var fileName = source.pathSegments().get(source.pathSize() - 1);
        if (fileName.isBlank() || source.query() != null
                || destinationCalendar.query() != null) {
            throw new IllegalArgumentException("Ungültiger Pfad für den"
                    + " CalDAV-Serienwechsel.");
        }
        var destination = destinationCalendar.newBuilder()
                .fragment(null)
                .addPathSegment(fileName)
                .build();
        if (source.equals(destination)) {
            throw new IllegalArgumentException("Quell- und Zieltermin sind"
                    + " identisch.");
        }
        // A missing source whose content already sits at the destination means an earlier MOVE
        // succeeded, so no second MOVE is sent.
        var current = resourceState(settings, source);
        if (current == null && matchesFingerprint(
                resourceState(settings, destination), expectedFingerprint)) {
            return destination.toString();
        }
        requireSourceRevision(current, expectedEtag);
        if (!matchesFingerprint(current, expectedFingerprint)) {
            throw versionConflict();
        }
        // Overwrite F keeps an existing destination from being replaced; MOVE is sent with no
        // body.
        var request = request(settings, source)
                .method("MOVE", null)
                // Only move the source revision that was checked above.
                .header("If-Match", CalDavEntityTag.forIfMatch(current.etag()))
                .header("Destination", destination.toString())
                .header("Overwrite", "F")
                .build();
        int code;
        try (var response = transport.execute(request)) {
            code = response.code();
        }
        // Only 201 and 204 count as direct success.
        if (code != 201 && code != 204) {
            if (code == 405 || code == 501) throw new MoveUnsupported(code);
            // A 404 or 412 can follow a move that already happened, for example on a repeated
            // request; it counts as success only when the source is gone and the destination
            // hashes to the expected digest.
            if ((code == 404 || code == 412)
                    && resourceState(settings, source) == null) {
                var moved = resourceState(settings, destination);
                if (moved != null
                        && MessageDigest.isEqual(expectedFingerprint,
                        moved.fingerprint())) {
                    return destination.toString();
                }
            }
            if (code == 412) throw versionConflict();
            throw new IllegalStateException(
                    "CalDAV-Terminserie konnte nicht verschoben werden"
                            + " (HTTP " + code + ").");
        }
        return destination.toString();
    }

    /**
     * Copies one exact source revision and then deletes it under source and
     * destination ETags. An occupied destination is accepted only when its
     * content digest matches the source.
     */
    public String copyAndDelete(ConnectionSettings settings,
                                String resourceUrl,
                                String destinationCalendarUrl,
                                String expectedEtag,
                                byte[] expectedFingerprint,
                                String operationId) throws Exception {
        requireStrongEtag(expectedEtag);
        // operationId may hold only ASCII letters, digits and hyphens, 1 to 80 characters.
        if (expectedFingerprint == null || expectedFingerprint.length != 32
                || !operationId.matches("[a-zA-Z0-9-]{1,80}")) {
            throw new IllegalArgumentException("Ungültiger Nachweis für den"
                    + " CalDAV-Serienwechsel.");
        }
        var source = HttpUrl.get(resourceUrl);
        var destinationCalendar = HttpUrl.get(destinationCalendarUrl);
        var calendar = HttpUrl.get(settings.getCalendarUrl());
        requireSameOrigin(calendar, source);
        requireSameOrigin(source, destinationCalendar);
        if (source.query() != null || destinationCalendar.query() != null) {
            throw new IllegalArgumentException("Ungültiger Pfad für den"
                    + " CalDAV-Serienwechsel.");
        }
        // The name comes from operationId rather than the source, so a repeated call with the same
        // id finds its own earlier copy.
        var destination = destinationCalendar.newBuilder()
                .fragment(null)
                .addPathSegment("morga-move-" + operationId + ".ics")
                .build();
        if (source.equals(destination)) {
            throw new IllegalArgumentException("Quell- und Zieltermin sind"
                    + " identisch.");
        }
        // An existing copy from an earlier attempt is reused; otherwise the source is copied and
        // the destination read again.
        var copied = resourceState(settings, destination);
        if (copied == null) {
            copySource(settings, source, destination, expectedEtag);
            copied = resourceState(settings, destination);
        }
        // The copy, new or reused, must hash to the confirmed digest, so a different resource
        // under that name is never accepted.
        if (!matchesFingerprint(copied, expectedFingerprint)) {
            throw new IllegalStateException("Die Kopie der Terminserie im"
                    + " Zielkalender konnte nicht bestätigt werden.");
        }
        // The If condition below needs a strong destination ETag.
        requireStrongEtag(copied.etag());
        var current = resourceState(settings, source);
        // A source that is already gone means an earlier attempt deleted it after copying.
        if (current == null) return destination.toString();
        requireSourceRevision(current, expectedEtag);
        if (!matchesFingerprint(current, expectedFingerprint)) {
            throw versionConflict();
        }
        // The value from CalDavEntityTag.identity is wrapped in quotes to form the entity tag used
        // in both If headers.
        var destinationTag = "\"" + CalDavEntityTag.identity(copied.etag())
                + "\"";
        // Confirms that the server evaluates the If header before the delete depends on it.
        requireDestinationCondition(settings, source, destination,
                destinationTag);
        // The delete applies only while the source keeps its confirmed ETag and the destination
        // keeps the copied one; 404 also counts as success because the source is gone either way.
        var delete = request(settings, source)
                .header("If-Match", CalDavEntityTag.forIfMatch(current.etag()))
                .header("If", "<" + destination + "> ([" + destinationTag
                        + "])")
                .delete()
                .build();
        try (var response = transport.execute(delete)) {
            int code = response.code();
            if (code == 200 || code == 204 || code == 404) {
                return destination.toString();
            }
            if (code == 412) throw versionConflict();
            throw new IllegalStateException("Die Quellserie konnte nach dem"
                    + " Kopieren nicht entfernt werden (HTTP " + code + ").");
        }
    }

    /**
     * Streams the body of the confirmed revision to the destination with If-None-Match *, so an
     * existing resource there is never overwritten.
     */
    private void copySource(ConnectionSettings settings, HttpUrl source,
                            HttpUrl destination, String expectedEtag)
            throws Exception {
        var original = request(settings, source)
                .header("Accept-Encoding", "identity")
                .get()
                .build();
        try (var received = transport.execute(original)) {
            requireResource(received);
            // The GET must return the confirmed ETag; otherwise the source changed after it was
            // checked.
            if (!CalDavEntityTag.equivalent(
                    expectedEtag, received.header("ETag"))) {
                throw versionConflict();
            }
            var body = received.body();
            // The upload reads the still-open GET body directly and is one-shot, so it can be
            // written only once and only inside this try block.
            var upload = new RequestBody() {
                @Override public MediaType contentType() { return CALENDAR; }
                @Override public long contentLength() {
                    return body.contentLength();
                }
                public boolean isOneShot() { return true; }
                @Override public void writeTo(BufferedSink sink)
                        throws IOException {
                    sink.writeAll(body.source());
                }
            };
            var put = request(settings, destination)
                    .header("If-None-Match", "*")
                    .put(upload)
                    .build();
            try (var response = transport.execute(put)) {
                int code = response.code();
                // 412 means something already exists at the destination; copyAndDelete then reads
                // it again and compares digests.
                if (code != 200 && code != 201 && code != 204 && code != 412) {
                    throw new IllegalStateException("Die Terminserie konnte"
                            + " nicht in den Zielkalender kopiert werden"
                            + " (HTTP " + code + ").");
                }
            }
        }
    }

    /**
     * Sends two GET probes to the source, each with an If header naming the destination. The first
     * asserts the destination ETag and must return 200; the second asserts its negation and must
     * return 412. A server that ignores If answers 200 to both, so the second probe throws
     * CopyDeleteUnsupported. A 412 on the first probe means the destination changed.
     */
    private void requireDestinationCondition(ConnectionSettings settings,
                                             HttpUrl source, HttpUrl destination,
                                             String destinationTag)
            throws IOException {
        for (boolean expectedExists : new boolean[]{false, true}) {
            var condition = "<" + destination + "> ("
                    + (expectedExists ? "Not " : "") + "["
                    + destinationTag + "])";
            var probe = request(settings, source)
                    .header("Accept-Encoding", "identity")
                    .header("Pragma", "no-cache")
                    .header("If", condition)
                    .get()
                    .build();
            try (var response = transport.execute(probe)) {
                if (!expectedExists && response.code() == 412) {
                    throw versionConflict();
                }
                int required = expectedExists ? 412 : 200;
                if (response.code() != required) {
                    throw new CopyDeleteUnsupported();
                }
            }
        }
    }

    /**
     * Sends a GET, the builder's default method, and hashes the whole body; 404 gives null, and
     * any other non-200 status fails in requireResource.
     */
    private ResourceState resourceState(ConnectionSettings settings,
                                        HttpUrl resource) throws Exception {
        var request = request(settings, resource)
                .header("Accept-Encoding", "identity")
                .build();
        try (var response = transport.execute(request)) {
            if (response.code() == 404) return null;
            requireResource(response);
            var digest = MessageDigest.getInstance("SHA-256");
            try (var stream = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            return new ResourceState(digest.digest(), response.header("ETag"));
        }
    }

    private static void requireResource(Response response) {
        // 412 becomes a version conflict; any other non-200 status or a missing body is a plain
        // failure.
        if (response.code() == 412) throw versionConflict();
        if (response.code() != 200 || response.body() == null) {
            throw new IllegalStateException("CalDAV-Terminserie konnte nicht"
                    + " geprüft werden (HTTP " + response.code() + ").");
        }
    }

    private static void requireSourceRevision(ResourceState state,
                                              String expectedEtag) {
        // A null state, meaning the source is gone, is also a version conflict.
        if (state == null || !CalDavEntityTag.equivalent(
                expectedEtag, state.etag())) throw versionConflict();
    }

    private static boolean matchesFingerprint(ResourceState state,
                                              byte[] expected) {
        // isEqual compares the digests in constant time; a null state never matches.
        return state != null
                && MessageDigest.isEqual(expected, state.fingerprint());
    }

    /**
     * Returned rather than thrown, so callers write throw versionConflict(); the cause is a
     * CalendarEventVersionChangedException.
     */
    private static IllegalStateException versionConflict() {
        return new IllegalStateException("Die CalDAV-Terminserie hat sich seit"
                + " der Prüfung geändert.",
                new CalendarEventVersionChangedException("", -1L, -1L));
    }

    private static Request.Builder request(ConnectionSettings settings,
                                           HttpUrl resource) {
        // Cache-Control no-cache keeps a cached copy from standing in for the current ETag or
        // body; credentials are encoded in UTF-8.
        return new Request.Builder()
                .url(resource)
                .header("Cache-Control", "no-cache")
                .header("Authorization", Credentials.basic(
                        settings.getCalendarUsername(),
                        settings.getCalendarPassword(),
                        StandardCharsets.UTF_8));
    }

    /** WebDAV MOVE cannot operate across different servers or origins. */
    static void requireSameOrigin(HttpUrl left, HttpUrl right) {
        if (!left.scheme().equals(right.scheme())
                || !left.host().equals(right.host())
                || left.port() != right.port()) {
            throw new IllegalArgumentException(
                    "CalDAV-Terminserien können nur auf demselben Server verschoben werden.");
        }
    }

    private static void requireStrongEtag(String etag) {
        // Any tag for which CalDavEntityTag.identity returns null is refused before any request is
        // sent.
        if (CalDavEntityTag.identity(etag) == null) {
            throw new IllegalArgumentException("Für den CalDAV-Serienwechsel fehlt die bestätigte Serverversion.");
        }
    }
}
