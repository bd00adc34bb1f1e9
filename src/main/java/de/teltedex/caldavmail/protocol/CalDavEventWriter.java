/*
 * Builds iCalendar text for single events and writes, edits and deletes it on a CalDAV server with
 * conditional HTTP requests. Edits read, check and then write: a GET fetches the resource, its
 * ETag is compared with the caller's, CalendarFileCodec rewrites the body, and a PUT sends it back
 * with If-Match; new resources are written with If-None-Match "*". Each call derives a client from
 * the shared one with redirects turned off, and checks that the resource URL has the calendar's
 * origin before credentials go out. An ETag returned after a write that equals the prior one is
 * reported as empty rather than as a new revision. compose serializes one VEVENT with CRLF line
 * endings, either for storage or with a METHOD such as CANCEL.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Writes, edits and deletes calendar events as CalDAV resources. */
public final class CalDavEventWriter {
    /**
     * Content type of every PUT body; the charset tells the server the calendar text is UTF-8.
     */
    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");
    /**
     * The formatter has a fixed UTC zone, so an Instant can be formatted directly; epoch 0 gives
     * 19700101T000000Z.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);
    /**
     * Date-only pattern for all-day events; it has no zone, so it is given a ZonedDateTime, never
     * a bare Instant.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);
    /**
     * Shared base client; each operation derives a copy through newBuilder with its own redirect
     * and retry settings.
     */
    private final OkHttpClient client;

    public CalDavEventWriter() {
        this(new OkHttpClient());
    }

    CalDavEventWriter(OkHttpClient client) {
        this.client = client;
    }

    /**
     * The etag is the new revision in If-Match form, or empty when no distinct new revision is
     * known; sequence is the value the codec wrote.
     */
    public record OccurrenceWrite(String etag, int sequence) { }

    /** Replaces exactly one recurrence instance in the prior series resource. */
    public OccurrenceWrite editOccurrence(ConnectionSettings settings, String resourceUrl, String etag,
            String uid, String recurrenceId, String zone, long expectedStart, long expectedEnd,
            Long newStart, Long newEnd) throws Exception {
        // The series can only be replaced conditionally, so a missing or unusable ETag is rejected
        // before any request is sent.
        if (CalDavEntityTag.identity(etag) == null) {
            throw new IllegalArgumentException("Für die Terminserie fehlt eine gültige ETag-Version.");
        }
        HttpUrl resource = HttpUrl.get(resourceUrl);
        // The origin check runs before the Authorization header is built or sent anywhere.
        CalDavSeriesMover.requireSameOrigin(HttpUrl.get(settings.getCalendarUrl()), resource);
        // With redirects off, the Authorization header cannot be carried to another location, and
        // a failed connection is not retried automatically.
        OkHttpClient transport = client.newBuilder().followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).build();
        String auth = Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(),
                StandardCharsets.UTF_8);
        final String ifMatch;
        final CalendarFileCodec.OccurrenceEdit changed;
        // identity asks for an uncompressed body and no-cache asks for a fresh copy, so the text
        // and ETag describe the current stored version.
        try (Response response = DavHttpConnections.forRead(transport).newCall(new Request.Builder().url(resource)
                .header("Authorization", auth).header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache").get().build()).execute()) {
            // This ETag becomes the If-Match of the PUT, so the write only succeeds if nobody
            // changed the resource after this read.
            ifMatch = CalDavEntityTag.forIfMatch(response.header("ETag"));
            // A missing body, a status other than 200 or an ETag that differs from the caller's
            // stops the edit; versionConflict adds a version-changed cause where it recognises
            // one.
            if (response.code() != 200 || response.body() == null
                    || !CalDavEntityTag.equivalent(etag, ifMatch)) {
                throw new IllegalStateException("Die CalDAV-Serie konnte nicht in der erwarteten Version "
                        + "gelesen werden (HTTP " + response.code() + ").",
                        versionConflict(response, etag, uid, -1));
            }
            String original = response.body().string();
            // The transport returned by afterRead is the one used for the PUT and the read-back
            // below.
            transport = DavHttpConnections.afterRead(transport, response);
            // The codec replaces the instance with this recurrence id, given its expected times,
            // and returns the new calendar text and its sequence.
            changed = CalendarFileCodec.editOccurrence(original, uid, recurrenceId, zone, expectedStart,
                    expectedEnd, newStart, newEnd);
        }
        final String revision;
        try (Response response = transport.newCall(new Request.Builder().url(resource)
                .header("Authorization", auth).header("If-Match", ifMatch)
                .put(RequestBody.create(changed.calendar(), CALENDAR)).build()).execute()) {
            // Only 200, 201 and 204 count as success; a 412 from the If-Match check falls through
            // to the exception.
            if (response.code() != 200 && response.code() != 201 && response.code() != 204) {
                throw new IllegalStateException("Der CalDAV-Serientermin konnte nicht gespeichert werden "
                        + "(HTTP " + response.code() + ").", versionConflict(response, null, uid, -1));
            }
            // An absent ETag header yields an empty string here.
            revision = response.header("ETag", "");
        }
        String serverRevision = revision;
        // Without a new, usable ETag the resource is read back to confirm the written content.
        if (CalDavEntityTag.identity(serverRevision) != null
                && !CalDavEntityTag.equivalent(etag, serverRevision)) {
            // A usable ETag that differs from the one before the edit is taken as the new revision
            // without reading back.
            return new OccurrenceWrite(newRevision(serverRevision, etag), changed.sequence());
        }
        // Both sides are unfolded before comparing, so a server that wraps long lines differently
        // still matches; only on a match is the read-back ETag adopted.
        try (Response response = transport.newCall(new Request.Builder().url(resource)
                .header("Authorization", auth).header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache").get().build()).execute()) {
            if (response.code() == 200 && response.body() != null
                    && ICalendarInvitationParser.unfold(response.body().string())
                            .equals(ICalendarInvitationParser.unfold(changed.calendar()))) {
                serverRevision = response.header("ETag", "");
            }
        } catch (java.io.IOException ignored) {
            // A successful write remains valid.
        }
        // If the read-back failed or did not match, serverRevision is still the PUT's header, and
        // newRevision reports it as empty when it equals the old ETag.
        return new OccurrenceWrite(newRevision(serverRevision, etag), changed.sequence());
    }
    /**
     * Returns "" when revision is equivalent to previous, so an unchanged ETag is never reported
     * as a new version; otherwise it returns the If-Match form of revision.
     */
    private static String newRevision(String revision, String previous) {
        return CalDavEntityTag.equivalent(previous, revision) ? "" : CalDavEntityTag.forIfMatch(revision);
    }

    /**
     * Yields a version-changed cause for a 412, or for a 200 whose ETag differs from the expected
     * one; any other response gives null, so the thrown exception has no cause.
     */
    private static CalendarEventVersionChangedException versionConflict(Response response, String expected,
            String uid, int sequence) {
        if (response.code() == 412
                || (expected != null && response.code() == 200 && response.body() != null
                && !CalDavEntityTag.equivalent(expected, response.header("ETag")))) {
            return new CalendarEventVersionChangedException(uid, sequence, -1L);
        }
        return null;
    }
    /**
     * Blank UID and resource URL send save down the new-resource path: random UID, sequence 0 and
     * If-None-Match; the organizer is the account's email address.
     */
    public CalendarEventInfo create(
            ConnectionSettings settings, String calendarUrl, String title, String location,
            long startEpochMillis, long endEpochMillis) throws Exception {
        return save(settings, calendarUrl, new CalendarEventPayload("", title, "", location,
                startEpochMillis, endEpochMillis, "", settings.getEmailAddress(), java.util.List.of(),
                java.util.List.of(), java.util.Map.of(), 0, "", null, java.util.List.of(), "", "", false));
    }

    /** Creates or single-PUT updates one complete CalDAV event resource. */
    public CalendarEventInfo save(ConnectionSettings settings, String calendarUrl, CalendarEventPayload source)
            throws Exception {
        // An empty recurrence id makes save treat the whole resource, not one instance.
        return save(settings, calendarUrl, source, "");
    }

    /** Optionally replaces one recurrence instance while preserving the series. */
    public CalendarEventInfo save(ConnectionSettings settings, String calendarUrl,
            CalendarEventPayload source, String recurrenceId) throws Exception {
        // Combined flags: an occurrence edit needs an existing resource, and an existing resource
        // needs a UID and a usable ETag, as the two checks below enforce.
        boolean occurrence = recurrenceId != null && !recurrenceId.isBlank();
        boolean newEvent = source.getUid().isBlank();
        boolean creatingResource = source.getResourceUrl().isBlank();
        if (occurrence && creatingResource) {
            throw new IllegalArgumentException("Die ursprüngliche CalDAV-Serie des Vorkommens fehlt.");
        }
        if (!creatingResource && (newEvent || CalDavEntityTag.identity(source.getEtag()) == null)) {
            throw new IllegalArgumentException("Für den vorhandenen Termin fehlen UID oder sichere ETag-Version.");
        }
        // New events get a random UID; existing ones keep theirs. A resource that is being created
        // keeps the given sequence (the one its invitation mail carries); an existing resource's
        // sequence is increased by one, so 3 becomes 4.
        String uid = newEvent ? UUID.randomUUID() + "@morga" : source.getUid();
        // The recurrence rule is dropped for an occurrence edit so the single instance carries no
        // RRULE; a blank organizer becomes the account's address.
        CalendarEventPayload event = new CalendarEventPayload(uid, source.getTitle(), source.getDescription(),
                source.getLocation(), source.getStartEpochMillis(), source.getEndEpochMillis(),
                source.getTimeZoneId(),
                source.getOrganizer().isBlank() ? settings.getEmailAddress() : source.getOrganizer(),
                source.getAttendees(), source.getOptionalAttendees(), source.getAttendeeStatuses(),
                creatingResource ? (newEvent ? 0 : source.getSequence()) : source.getSequence() + 1, occurrence ? "" : source.getRecurrenceRule(),
                source.getReminderMinutes(), source.getAttachments(), source.getResourceUrl(),
                source.getEtag(), source.isAllDay(), source.getShowAs(), source.getBufferBeforeMinutes(),
                source.getBufferAfterMinutes());
        // This composed text is only sent for a new resource; for an existing one the codec's
        // output below replaces it.
        String ics = compose(event, "");
        // URLEncoder uses form encoding, so spaces become "+"; replacing them with %20 gives a
        // path segment, e.g. UID "a b@x" becomes "a%20b%40x.ics".
        String base = calendarUrl.endsWith("/") ? calendarUrl : calendarUrl + "/";
        String href = event.getResourceUrl().isBlank()
                ? base + URLEncoder.encode(uid, StandardCharsets.UTF_8).replace("+", "%20") + ".ics"
                : event.getResourceUrl();
        OkHttpClient transport = client.newBuilder().followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).build();
        // Credentials are only sent to resources on the calendar's origin.
        CalDavSeriesMover.requireSameOrigin(HttpUrl.get(calendarUrl), HttpUrl.get(href));
        // Stays empty when a resource is created, since that PUT uses If-None-Match instead.
        String ifMatch = "";
        CalendarInvitation selectedOccurrence = null;
        if (!creatingResource) {
            try (Response response = DavHttpConnections.forRead(transport).newCall(new Request.Builder()
                    .url(href).header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                    settings.getCalendarPassword(), StandardCharsets.UTF_8))
                    .header("Accept-Encoding", "identity").header("Cache-Control", "no-cache").get().build())
                    .execute()) {
                ifMatch = CalDavEntityTag.forIfMatch(response.header("ETag"));
                if (response.code() != 200 || response.body() == null
                        || !CalDavEntityTag.equivalent(event.getEtag(), ifMatch)) {
                    throw new IllegalStateException("Der CalDAV-Termin konnte nicht in der erwarteten "
                            + "Version gelesen werden (HTTP " + response.code() + ").",
                            versionConflict(response, event.getEtag(), uid, source.getSequence()));
                }
                String original = response.body().string();
                transport = DavHttpConnections.afterRead(transport, response);
                // An occurrence edit rewrites just that instance inside the series; otherwise the
                // codec rewrites the master component from the event.
                if (occurrence) {
                    CalendarFileCodec.SelectedOccurrenceEdit selected =
                            CalendarFileCodec.editSelectedOccurrence(original, event, recurrenceId);
                    ics = selected.calendar();
                    selectedOccurrence = selected.event();
                } else {
                    ics = CalendarFileCodec.editMaster(original, event);
                }
            }
        }
        // The reported event is the edited occurrence or else the series' master component.
        CalendarInvitation saved = selectedOccurrence != null ? selectedOccurrence
                : ICalendarInvitationParser.parseAll(ics, true).stream()
                        .filter(item -> item.getUid().equals(uid)
                                && item.getRecurrenceId().isBlank()).findFirst().orElseThrow();
        Request.Builder request = new Request.Builder().url(href)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .put(RequestBody.create(ics, CALENDAR));
        // If-None-Match "*" makes the PUT fail if something already exists at href; If-Match makes
        // it fail if the resource changed after the read.
        if (creatingResource) {
            request.header("If-None-Match", "*");
        } else {
            request.header("If-Match", ifMatch);
        }
        final String etag;
        try (Response response = transport.newCall(request.build()).execute()) {
            // A 412 on an existing resource means a lost race and carries a version-changed cause;
            // on creation it means the href was taken and carries none.
            if (response.code() != 200 && response.code() != 201 && response.code() != 204) {
                throw new IllegalStateException("CalDAV-Termin konnte nicht gespeichert werden "
                        + "(HTTP " + response.code() + ").", !creatingResource && response.code() == 412
                        ? new CalendarEventVersionChangedException(uid, source.getSequence(), -1L) : null);
            }
            etag = response.header("ETag", "");
        }
        String revision = newRevision(etag, ifMatch);
        CalendarEventInfo written = new CalendarEventInfo(saved, href, revision);
        // For an occurrence, the result is rebuilt with its own start, end and recurrence id so
        // callers can tell it from the series.
        return occurrence ? new CalendarEventInfo(written, written.getStartEpochMillis(),
                written.getEndEpochMillis(), recurrenceId) : written;
    }

    /**
     * Without an ETag the DELETE is unconditional; a 404 counts as success, so deleting a resource
     * that is already gone does not fail.
     */
    public void delete(ConnectionSettings settings, String calendarUrl, String resourceUrl, String etag)
            throws Exception {
        if (resourceUrl == null || resourceUrl.isBlank()) {
            throw new IllegalArgumentException("Die CalDAV-Ressource des Termins fehlt.");
        }
        // Credentials are only sent to resources on the calendar's origin.
        CalDavSeriesMover.requireSameOrigin(HttpUrl.get(calendarUrl), HttpUrl.get(resourceUrl));
        Request.Builder request = new Request.Builder().url(resourceUrl).header("Authorization",
                Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(),
                        StandardCharsets.UTF_8)).delete();
        // The ETag is sent exactly as passed, without the forIfMatch normalization the other
        // methods apply.
        if (etag != null && !etag.isBlank()) {
            request.header("If-Match", etag);
        }
        try (Response response = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
                .newCall(request.build()).execute()) {
            if (response.code() != 200 && response.code() != 204 && response.code() != 404) {
                throw new IllegalStateException("CalDAV-Termin konnte nicht gelöscht werden "
                        + "(HTTP " + response.code() + ").");
            }
        }
    }

    public String compose(CalendarEventPayload event, String method) {
        return compose(event, method, "");
    }

    public String compose(CalendarEventPayload event, String method, String comment) {
        return compose(event, method, comment, true);
    }

    /**
     * entireEvent only matters for CANCEL: false leaves out STATUS:CANCELLED.
     */
    String compose(CalendarEventPayload event, String method, String comment, boolean entireEvent) {
        boolean cancellation = "CANCEL".equalsIgnoreCase(method);
        StringBuilder ics = new StringBuilder();
        line(ics, "BEGIN:VCALENDAR");
        line(ics, "VERSION:2.0");
        line(ics, "PRODID:-//MOrga//Calendar//DE");
        line(ics, "CALSCALE:GREGORIAN");
        // Stored resources get no METHOD line; messages such as CANCEL carry one in upper case.
        if (method != null && !method.isBlank()) {
            line(ics, "METHOD:" + method.trim().toUpperCase(Locale.ROOT));
        }
        line(ics, "BEGIN:VEVENT");
        line(ics, "UID:" + escape(event.getUid()));
        // The stamp comes from the codec's clock rather than Instant.now().
        line(ics, "DTSTAMP:" + UTC.format(CalendarFileCodec.originalEditNow()));
        line(ics, "SEQUENCE:" + event.getSequence());
        // All-day dates are taken in the event's zone, or the system zone if none is set or it
        // fails to parse; an instant shortly before midnight UTC can fall on the next date in a
        // zone east of UTC.
        if (event.isAllDay()) {
            ZoneId zone = event.getTimeZoneId().isBlank() ? ZoneId.systemDefault()
                    : zone(event.getTimeZoneId());
            line(ics, "DTSTART;VALUE=DATE:"
                    + DATE.format(Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone)));
            line(ics, "DTEND;VALUE=DATE:"
                    + DATE.format(Instant.ofEpochMilli(event.getEndEpochMillis()).atZone(zone)));
        } else {
            // Timed events are always written in UTC, whatever their time zone id.
            line(ics, "DTSTART:" + UTC.format(Instant.ofEpochMilli(event.getStartEpochMillis())));
            line(ics, "DTEND:" + UTC.format(Instant.ofEpochMilli(event.getEndEpochMillis())));
        }
        line(ics, "SUMMARY:" + escape(event.getTitle()));
        if (!event.getDescription().isBlank()) {
            line(ics, "DESCRIPTION:" + escape(event.getDescription()));
        }
        if (comment != null && !comment.isBlank()) {
            line(ics, "COMMENT:" + escape(comment.trim()));
        }
        if (!event.getLocation().isBlank()) {
            line(ics, "LOCATION:" + escape(event.getLocation()));
        }
        if (!event.getOrganizer().isBlank()) {
            line(ics, "ORGANIZER:mailto:" + event.getOrganizer().trim());
        }
        for (String attendee : event.getAttendees()) {
            if (!attendee.isBlank()) {
                // Optional membership ignores case; the status must match ACCEPTED, TENTATIVE or
                // DECLINED exactly, so a stored "declined" is written as NEEDS-ACTION.
                String role = event.getOptionalAttendees().stream()
                        .anyMatch(optional -> optional.equalsIgnoreCase(attendee))
                        ? "OPT-PARTICIPANT" : "REQ-PARTICIPANT";
                String status = event.getAttendeeStatuses().entrySet().stream()
                        .filter(entry -> entry.getKey().equalsIgnoreCase(attendee))
                        .map(java.util.Map.Entry::getValue)
                        .filter(value -> value.equals("ACCEPTED") || value.equals("TENTATIVE")
                                || value.equals("DECLINED"))
                        .findFirst().orElse("NEEDS-ACTION");
                line(ics, "ATTENDEE;ROLE=" + role + ";PARTSTAT=" + status + ";RSVP=TRUE:mailto:" + attendee.trim());
            }
        }
        // A cancellation of a single instance omits STATUS:CANCELLED, and every cancellation skips
        // buffers, busy status and the alarm.
        if (cancellation && entireEvent) {
            line(ics, "STATUS:CANCELLED");
        }
        if (!cancellation) {
            // Buffer properties go only into stored resources, never into METHOD messages.
            if (method == null || method.isBlank()) {
                if (event.getBufferBeforeMinutes() != null) {
                    line(ics, CalendarTimeBufferProperties.line(
                            "X-MORGA-BUFFER-BEFORE", event.getBufferBeforeMinutes()));
                }
                if (event.getBufferAfterMinutes() != null) {
                    line(ics, CalendarTimeBufferProperties.line(
                            "X-MORGA-BUFFER-AFTER", event.getBufferAfterMinutes()));
                }
            }
            CalendarShowAs showAs = event.getShowAs();
            // FREE maps to TRANSPARENT and every other value to OPAQUE; TENTATIVE also adds
            // STATUS:TENTATIVE.
            line(ics, "TRANSP:" + (showAs == CalendarShowAs.FREE ? "TRANSPARENT" : "OPAQUE"));
            line(ics, "X-MICROSOFT-CDO-BUSYSTATUS:" + showAs.name());
            if (showAs == CalendarShowAs.TENTATIVE) {
                line(ics, "STATUS:TENTATIVE");
            }
        }
        if (!event.getRecurrenceRule().isBlank()) {
            // The rule is written trimmed and upper-cased, so "freq=weekly" becomes FREQ=WEEKLY.
            line(ics, "RRULE:" + event.getRecurrenceRule().trim().toUpperCase(Locale.ROOT));
        }
        for (CalendarAttachmentData attachment : event.getAttachments()) {
            // Attachments without data are skipped; the rest are embedded inline as base64.
            if (attachment.getBase64Data().isBlank()) {
                continue;
            }
            line(ics, "ATTACH;ENCODING=BASE64;VALUE=BINARY;FMTTYPE="
                    + safeParameter(attachment.getMimeType())
                    + ";FILENAME=" + quotedParameter(attachment.getFileName()) + ":"
                    + attachment.getBase64Data());
        }
        if (!cancellation && event.getReminderMinutes() != null) {
            line(ics, "BEGIN:VALARM");
            line(ics, "ACTION:DISPLAY");
            line(ics, "DESCRIPTION:" + escape(event.getTitle()));
            // Negative reminder minutes are clamped, so -5 becomes TRIGGER:-PT0M.
            line(ics, "TRIGGER:-PT"
                    + Math.max(0, event.getReminderMinutes()) + "M");
            line(ics, "END:VALARM");
        }
        line(ics, "END:VEVENT");
        line(ics, "END:VCALENDAR");
        return ics.toString();
    }

    /**
     * Backslashes are doubled first so the escapes added later are not doubled again; "a;b" plus a
     * line break plus "c" becomes a\;b\nc, and CR is dropped.
     */
    static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n")
                .replace(",", "\\,").replace(";", "\\;");
    }

    /**
     * An unknown or malformed zone id falls back to the system zone instead of failing the
     * compose.
     */
    private static ZoneId zone(String value) {
        try {
            return ZoneId.of(value);
        } catch (RuntimeException ignored) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Every line ends in CRLF as iCalendar requires; long lines are not folded here.
     */
    private static void line(StringBuilder target, String value) {
        target.append(value).append("\r\n");
    }

    /**
     * Characters outside the allowed set are removed, so "text/plain; charset=x" becomes
     * "text/plaincharsetx"; a blank type becomes application/octet-stream.
     */
    private static String safeParameter(String value) {
        return value == null || value.isBlank() ? "application/octet-stream"
                : value.replaceAll("[^A-Za-z0-9!#$&^_.+/-]", "");
    }

    /**
     * Carets are doubled before quotes become ^', so the inserted caret is not doubled again; a"b
     * becomes "a^'b", backslashes become underscores and a blank name becomes "Anhang".
     */
    private static String quotedParameter(String value) {
        String safe = value == null || value.isBlank() ? "Anhang"
                : value.replace("\\", "_").replace("\r", "").replace("\n", "")
                .replace("^", "^^").replace("\"", "^'");
        return "\"" + safe + "\"";
    }
}
