/*
 * Applies scheduling messages received by mail (METHOD REPLY or CANCEL) to a calendar resource on
 * a CalDAV server, and removes whole events or single occurrences from such a resource. Both
 * public operations read the resource with GET, rewrite its iCalendar text with static helpers,
 * and write it back with PUT or DELETE guarded by If-Match on the ETag just read, retrying a
 * bounded number of times on HTTP 412. The rewriting works line by line on unfolded text, cutting
 * out each VEVENT, parsing it together with the calendar's time zone components to decide whether
 * it is addressed, and editing only its top-level properties. Occurrences are matched by comparing
 * RECURRENCE-ID values either as text or as absolute instants in their resolved zones. Marker
 * properties written into an event record the highest sequence/DTSTAMP revision already applied,
 * one per replying attendee and one for cancellation, so older or repeated messages leave the
 * resource unchanged.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class CalendarMailDavService {
    /**
     * Builds the per-attendee marker property name under which the last applied reply revision is
     * stored; the address is lower-cased first so case variants of one address share a key, and
     * URL-safe Base64 without padding keeps the suffix to letters, digits, '-' and '_'.
     */
    static String replyRevisionKey(String attendee) {
        return "X-MORGA-REPLY-"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(
                        attendee.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One shared client serves every call; the 45-second call timeout bounds each whole request,
     * including reading the body.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(45, TimeUnit.SECONDS).build();

    /**
     * Every request carries Basic credentials encoded as UTF-8, so non-ASCII user names or
     * passwords are sent as UTF-8 bytes.
     */
    private Request.Builder request(ConnectionSettings settings, String url) {
        return new Request.Builder().url(url).header("Authorization",
                Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(),
                        StandardCharsets.UTF_8));
    }

    /**
     * Setting Accept-Encoding explicitly stops OkHttp from adding gzip on its own, so body and
     * ETag come back for the uncompressed representation. The caller must close the returned
     * response.
     */
    private Response readResource(ConnectionSettings settings, String url) throws IOException {
        return client.newCall(request(settings, url).header("Accept-Encoding", "identity")
                .get().build()).execute();
    }

    /**
     * Parses the mail's calendar once, then runs up to three read-patch-write rounds; a round ends
     * the method when the patch changes nothing or the PUT succeeds, and only an HTTP 412 from the
     * conditional PUT starts another round with a fresh GET.
     */
    public void apply(ConnectionSettings settings, String url, String signalRaw, String sender)
            throws Exception {
        CalendarInvitation signal = ICalendarInvitationParser.parse(signalRaw);
        for (int attempt = 0; attempt < 3; attempt++) {
            String raw; String etag;
            try (Response response = readResource(settings, url)) {
                // A cancellation for a resource that no longer exists has nothing left to do; a
                // missing resource for any other method falls through to the error below.
                if (response.code() == 404 && signal.getMethod().equals("CANCEL")) return;
                if (response.code() != 200 || response.body() == null)
                    throw new IllegalStateException("CalDAV Lesen: HTTP " + response.code());
                raw = response.body().string(); etag = response.header("ETag", "");
            }
            String updated = patch(raw, signal, sender);
            // Unchanged text means the message is stale, already applied or not addressed to this
            // resource, so no write is made.
            if (updated.equals(raw)) return;
            // The write must be conditional on a strong validator; a missing or weak (W/) ETag
            // aborts instead of writing over a possible concurrent change.
            if (etag.isBlank() || etag.startsWith("W/"))
                throw new IllegalStateException(
                        "CalDAV liefert keinen sicheren ETag für die Aktualisierung.");
            try (Response response = client.newCall(request(settings, url).header("If-Match", etag)
                    .put(RequestBody.create(updated,
                            MediaType.get("text/calendar; charset=utf-8"))).build()).execute()) {
                // 412 means the resource changed after the GET; the loop re-reads it and patches
                // the new version.
                if (response.code() == 412) continue;
                if (response.code() != 200 && response.code() != 201 && response.code() != 204)
                    throw new IllegalStateException("CalDAV Aktualisierung nicht bestätigt: HTTP "
                            + response.code());
            }
            return;
        }
        // Reached only after three consecutive 412 responses.
        throw new IllegalStateException(
                "Der Termin wurde gleichzeitig geändert. Die Rückmeldung wird erneut verarbeitet.");
    }

    /**
     * Returns the new resource text, or exactly the input string when nothing changed, which apply
     * uses to skip the write. A missing override for the signal's occurrence is created from the
     * master first; then each VEVENT with the signal's UID and organizer, and the matching
     * occurrence when the signal names one, is checked for sequence and revision before being
     * edited.
     */
    static String patch(String raw, CalendarInvitation signal, String sender) throws Exception {
        // Kept because raw may be replaced below by a version with an added occurrence; if no
        // event ends up edited, that addition is discarded and the input is returned.
        String originalResource = raw;
        String stamp = CalendarMailScanner.property(signal.getRawCalendar(), "DTSTAMP");
        // The DTSTAMP becomes part of a revision compared as text, so only the fixed-width UTC
        // basic form is accepted; any other stamp leaves the resource as it is.
        if (!stamp.matches("[0-9]{8}T[0-9]{6}Z")) return raw;
        List<CalendarInvitation> events = ICalendarInvitationParser.parseAll(raw, true);
        // Organizer of the series master, used below for overrides that carry no ORGANIZER of
        // their own.
        String masterOrganizer = events.stream().filter(e -> e.getUid().equals(signal.getUid())
                && e.getRecurrenceId().isBlank()).map(CalendarInvitation::getOrganizer)
                .findFirst().orElse("");
        // The signal names an occurrence that has no override yet. One is only created when the
        // master exists with the same organizer and, for a reply, the sender may reply and the
        // sequences are equal, or, for a cancellation, the sender is the master's organizer and
        // the signal is not older.
        if (!signal.getRecurrenceId().isBlank() && events.stream().noneMatch(e ->
                e.getUid().equals(signal.getUid()) && matchesOccurrence(e, signal))) {
            CalendarInvitation master = events.stream().filter(e -> e.getUid().equals(
                    signal.getUid()) && e.getRecurrenceId().isBlank()).findFirst().orElse(null);
            if (master == null
                    || !master.getOrganizer().equalsIgnoreCase(signal.getOrganizer())
                    || signal.getMethod().equals("REPLY") && (!settingsReplyAllowed(master, signal, sender)
                            || master.getSequence() != signal.getSequence())
                    || signal.getMethod().equals("CANCEL") && (!sender.equalsIgnoreCase(master.getOrganizer())
                            || signal.getSequence() < master.getSequence())) return raw;
            // The returned text is used for the rest of the method, so the loop below also sees
            // the new override.
            raw = CalendarFileCodec.addMailOccurrence(raw, signal);
        }
        // VTIMEZONE components are collected once so each VEVENT cut out below can be parsed with
        // the zones its TZID parameters refer to.
        String timeZones = ICalendarInvitationParser.timeZoneComponents(
                ICalendarInvitationParser.unfold(raw));
        String responseKey = replyRevisionKey(sender);
        StringBuilder result = new StringBuilder();
        StringBuilder event = null; boolean changed = false;
        // Unfolding and dropping CR first make each property one line, and output lines are
        // rejoined with CRLF. Lines outside VEVENT blocks are copied except empty ones; a VEVENT,
        // including any nested components, is buffered until its END:VEVENT line.
        for (String line : ICalendarInvitationParser.unfold(raw).replace("\r", "").split("\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) event = new StringBuilder(line + "\r\n");
            else if (event == null) {if (!line.isEmpty()) result.append(line).append("\r\n");}
            else {
                event.append(line).append("\r\n");
                if (line.equalsIgnoreCase("END:VEVENT")) {
                    String original = event.toString(); String next = original;
                    // The buffered event is wrapped into a minimal calendar with the collected
                    // time zones so it can be parsed on its own.
                    CalendarInvitation target = ICalendarInvitationParser.parse(
                            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + timeZones + original
                            + "END:VCALENDAR\r\n");
                    String organizer = target.getOrganizer().isBlank() ? masterOrganizer
                            : target.getOrganizer();
                    // Without a RECURRENCE-ID in the signal, every VEVENT with the UID, master and
                    // overrides alike, is addressed; with one, only the matching occurrence is.
                    boolean same = target.getUid().equals(signal.getUid())
                            && organizer.equalsIgnoreCase(signal.getOrganizer())
                            && (signal.getRecurrenceId().isBlank()
                                    || matchesOccurrence(target, signal));
                    boolean cancel = signal.getMethod().equals("CANCEL");
                    // A cancellation applies to the same or an older stored sequence; a reply only
                    // to exactly the same sequence.
                    if (same && (cancel ? signal.getSequence() >= target.getSequence()
                            : signal.getSequence() == target.getSequence())) {
                        String key = cancel ? "X-MORGA-CANCEL" : responseKey;
                        String previous = CalendarMailScanner.property(original, key);
                        // The sequence is zero-padded to ten digits so text order follows numeric
                        // order: sequence 2 gives "0000000002/" plus the stamp and sorts before
                        // sequence 10's "0000000010/...", whereas unpadded "2" would sort after
                        // "10". Equal sequences are then ordered by the fixed-width UTC stamp.
                        String revision = String.format(Locale.ROOT, "%010d/%s",
                                signal.getSequence(), stamp);
                        // Only a revision that sorts after the stored marker is applied, so a
                        // repeated or out-of-order older message changes nothing.
                        if (previous.compareTo(revision) < 0) {
                            // Only the organizer may cancel; the event is marked cancelled rather
                            // than removed, and a non-blank COMMENT from the message replaces the
                            // stored one.
                            if (cancel && sender.equalsIgnoreCase(organizer)) {
                                next = replaceProperty(original, "STATUS", "CANCELLED");
                                String comment = CalendarMailScanner.property(
                                        signal.getRawCalendar(), "COMMENT");
                                if (!comment.isBlank())
                                    next = replaceProperty(next, "COMMENT", comment);
                            } else if (!cancel && settingsReplyAllowed(target, signal, sender)) {
                                // The sender's status from the message sets the PARTSTAT parameter
                                // on each top-level ATTENDEE line whose address equals the sender;
                                // all other lines come back unchanged.
                                String status = new CalendarEventInfo(signal)
                                        .getAttendeeStatus(sender);
                                next = editEventProperties(original, property -> {
                                    int colon = ICalendarInvitationParser.valueSeparator(property);
                                    // A property qualifies only with a value separator after its
                                    // name and a name of exactly ATTENDEE, followed by ';' or ':',
                                    // compared without case.
                                    if (colon <= 0 || !(property.regionMatches(true, 0,
                                            "ATTENDEE;", 0, 9) || property.regionMatches(true, 0,
                                                    "ATTENDEE:", 0, 9))
                                            || !ICalendarInvitationParser.mailValue(
                                                    property.substring(colon + 1)).equalsIgnoreCase(
                                                            sender)) return property;
                                    String left = ICalendarInvitationParser.withParameter(
                                            property.substring(0, colon), "PARTSTAT", status);
                                    return left + property.substring(colon);}, null);
                            }
                            // The marker is written only when the edit changed something, so a
                            // message repeating the stored state leaves the resource untouched.
                            if (!next.equals(original)) next = replaceProperty(next, key, revision);}
                    }
                    // changed accumulates over all events and decides whether the rebuilt text or
                    // the original input is returned.
                    changed |= !next.equals(original); result.append(next); event = null;
                }
            }
        }
        return changed ? result.toString() : originalResource;
    }

    /**
     * Reads the TZID parameter from the event's RECURRENCE-ID line; without a value separator on
     * that line the result is an empty string.
     */
    public static String recurrenceTimeZone(CalendarInvitation event) {
        String line = CalendarMailScanner.eventPropertyLine(event.getRawCalendar(),
                "RECURRENCE-ID");
        int separator = ICalendarInvitationParser.valueSeparator(line);
        return separator < 0 ? "" : ICalendarInvitationParser.parameter(line.substring(0, separator),
                "TZID");
    }

    /**
     * Resolves the zone an occurrence's RECURRENCE-ID is written in: its own TZID, looked up
     * against the event's calendar and reported as a ZoneId ID, or else the event's time zone.
     */
    static String occurrenceTimeZone(CalendarInvitation event) {
        String zone = recurrenceTimeZone(event);
        return zone.isBlank() ? event.getTimeZoneId()
                : ICalendarInvitationParser.zone(zone, event.getRawCalendar()).getId();
    }

    /**
     * When the signal's RECURRENCE-ID has no TZID it is read in the target's zone, so a floating
     * value is compared as the same local time of the stored event.
     */
    private static boolean matchesOccurrence(CalendarInvitation target, CalendarInvitation signal) {
        String targetZone = occurrenceTimeZone(target);
        String signalZone = recurrenceTimeZone(signal);
        if (!signalZone.isBlank()) signalZone = ICalendarInvitationParser.zone(signalZone,
                signal.getRawCalendar()).getId();
        return sameRecurrence(target.getRecurrenceId(), targetZone, signal.getRecurrenceId(),
                signalZone.isBlank() ? targetZone : signalZone);
    }

    /**
     * Text equality decides at once when the values are blank, date-only (8 characters), UTC
     * (ending in Z) or written in the same zone. Otherwise both become instants: "T100000" in a
     * zone one hour ahead of UTC equals "T090000Z" on the same day. One blank value, or one that
     * cannot be parsed, means no match.
     */
    public static boolean sameRecurrence(String recurrence, String recurrenceZone,
            String otherRecurrence, String otherZone) {
        if (recurrence.equals(otherRecurrence) && (recurrence.isBlank()
                || recurrence.length() == 8 || recurrence.endsWith("Z")
                || recurrenceZone.equals(otherZone))) return true;
        if (recurrence.isBlank() || otherRecurrence.isBlank()) return false;
        try {
            return occurrenceEpoch(recurrence, recurrenceZone)
                    == occurrenceEpoch(otherRecurrence, otherZone);
        } catch (Exception invalid) {return false;}
    }

    /** Normalizes a RECURRENCE-ID value to the absolute occurrence instant. */
    public static long occurrenceEpoch(String recurrenceId, String zone) throws Exception {
        // A parse that yields no instant becomes an IllegalArgumentException, which sameRecurrence
        // treats as no match.
        return CalDavEventReader.parseCalendarInstant(recurrenceId,
                CalendarDates.zoneOrLocal(zone)).orElseThrow(() ->
                new IllegalArgumentException("Ungültige Serieninstanz.")).toEpochMilli();
    }

    /**
     * Formats epoch milliseconds as a UTC basic date-time ending in Z, dropping milliseconds;
     * remove uses it to bring a RECURRENCE-ID into the form the removal helpers compare.
     */
    private static String utc(long value) {
        return DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT)
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(value));
    }

    /**
     * A reply is accepted only when it lists exactly one attendee, that attendee is the sender,
     * the stored event invites the sender, and the sender's status is ACCEPTED, TENTATIVE or
     * DECLINED; any other status is rejected.
     */
    private static boolean settingsReplyAllowed(CalendarInvitation target,
            CalendarInvitation signal, String sender) {
        String status = new CalendarEventInfo(signal).getAttendeeStatus(sender);
        return signal.getAttendees().size() == 1
                && signal.getAttendees().get(0).equalsIgnoreCase(sender)
                && target.getAttendees().stream().anyMatch(e -> e.equalsIgnoreCase(sender))
                && Set.of("ACCEPTED", "TENTATIVE", "DECLINED").contains(status);
    }
    /**
     * Drops every top-level line whose name before the first ';' matches, then appends
     * "name:value" before the event's END line, so the property appears once, as the last property
     * of the event.
     */
    private static String replaceProperty(String event, String name, String value) {
        return editEventProperties(event, line -> {int separator =
                ICalendarInvitationParser.valueSeparator(line); return separator > 0
                && line.substring(0, separator).split(";", 2)[0].equalsIgnoreCase(name) ? null : line;},
                name + ":" + value);
    }

    /**
     * A BEGIN/END depth counter passes only properties directly inside the outer component (depth
     * 1) to edit; lines of nested components and all BEGIN/END lines are copied unchanged, and an
     * edit returning null drops its line. A non-null addedProperty is inserted before the END
     * closing the outer component unless an identical line, compared without case, was kept.
     */
    private static String editEventProperties(String event, UnaryOperator<String> edit,
            String addedProperty) {
        StringBuilder result = new StringBuilder(); int depth = 0;
        boolean propertyAlreadyPresent = false;
        for (String line : event.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            else if (line.regionMatches(true, 0, "END:", 0, 4)) {
                depth--;
                if (depth == 0 && addedProperty != null && !propertyAlreadyPresent)
                    result.append(addedProperty).append("\r\n");
            } else if (depth == 1) {
                line = edit.apply(line);
                if (addedProperty != null && addedProperty.equalsIgnoreCase(line))
                    propertyAlreadyPresent = true;
            }
            if (line != null) result.append(line).append("\r\n");
        } return result.toString();
    }
    /**
     * Describes a confirmed removal: the event or occurrence, its organizer, the invited account,
     * and the highest server sequence it covers. expectedEtag pins one server version,
     * standaloneOnly requires a resource with exactly one event that
     * CalendarOccurrenceAssignment.standalone accepts, and a non-blank linkedCancellation is
     * checked against each affected event.
     */
    public record Removal(String uid, String recurrenceId, String timeZoneId,
            String organizer, String attendee, int sequence, String expectedEtag,
            boolean standaloneOnly, String linkedCancellation) {
        /**
         * The shorter constructors fill in defaults: no linked cancellation, standaloneOnly false
         * and no expected ETag.
         */
        public Removal(String uid, String recurrenceId, String timeZoneId, String organizer,
                String attendee, int sequence, String expectedEtag, boolean standaloneOnly) {
            this(uid, recurrenceId, timeZoneId, organizer, attendee, sequence,
                    expectedEtag, standaloneOnly, "");
        }
        public Removal(String uid, String recurrenceId, String timeZoneId, String organizer,
                String attendee, int sequence, String expectedEtag) {
            this(uid, recurrenceId, timeZoneId, organizer, attendee, sequence, expectedEtag,
                    false);
        }
        public Removal(String uid, String recurrenceId, String timeZoneId, String organizer,
                String attendee, int sequence) {
            this(uid, recurrenceId, timeZoneId, organizer, attendee, sequence, "");
        }

        /**
         * Allowed combinations are no expected ETag without standaloneOnly, or an ETag that
         * CalDavEntityTag.identity accepts together with either a RECURRENCE-ID or standaloneOnly
         * with a blank RECURRENCE-ID. A pinned ETag for a whole event without standaloneOnly is
         * rejected, as is standaloneOnly without an ETag.
         */
        public Removal {
            if (expectedEtag == null || !(expectedEtag.isBlank()
                    || CalDavEntityTag.identity(expectedEtag) != null
                            && (!recurrenceId.isBlank() || standaloneOnly))
                    || standaloneOnly && (!recurrenceId.isBlank() || expectedEtag.isBlank()))
                throw new IllegalArgumentException(
                        "Die bestaetigte Zuordnung benoetigt einen Einzeltermin und eine sichere Serverversion.");
            // Identity fields must be non-blank and the sequence non-negative.
            if (uid.isBlank() || organizer.isBlank() || attendee.isBlank()
                    || sequence < 0) throw new IllegalArgumentException(
                    "Die Absage kann dem Termin nicht sicher zugeordnet werden.");
        }
    }

    /**
     * Deletes the whole resource when the target has no RECURRENCE-ID, otherwise rewrites it
     * without that occurrence; each round reads the resource, checks it still fits the target and
     * writes with If-Match.
     */
    public void remove(ConnectionSettings settings, String url, Removal target)
            throws Exception {
        String difference = target.recurrenceId();
        if (!difference.isBlank()) {
            // Only date-only values or local or UTC basic date-times are accepted; a date-time is
            // converted to UTC in the target's zone, so "T100000" in a zone one hour ahead of UTC
            // becomes "T090000Z", the form used for matching and the EXDATE.
            if (!difference.matches("[0-9]{8}(T[0-9]{6}Z?)?"))
                throw new IllegalArgumentException("Ungültige Serieninstanz.");
            if (difference.length() != 8)
                difference = utc(occurrenceEpoch(difference, target.timeZoneId()));
        }
        // With a pinned ETag one round is enough: after a 412, the re-read version could no longer
        // pass the equivalence check below.
        for (int attempt = 0; attempt < (target.expectedEtag().isBlank() ? 3 : 1); attempt++) {
            String raw; String etag;
            try (Response response = readResource(settings, url)) {
                // An already missing resource counts as removed.
                if (response.code() == 404) return;
                if (response.code() != 200 || response.body() == null)
                    throw new IllegalStateException("CalDAV Lesen: HTTP " + response.code());
                raw = response.body().string(); etag = response.header("ETag", "");
            }
            // A pinned version must still be the current one, compared with
            // CalDavEntityTag.equivalent rather than plain string equality.
            if (!target.expectedEtag().isBlank()
                    && !CalDavEntityTag.equivalent(target.expectedEtag(), etag))
                throw new IllegalStateException("calendar.cancellation_assignment_changed");
            validateRemoval(raw, target, difference);
            // null stands for deleting the whole resource; an occurrence removal that changes
            // nothing returns the input string itself, which ends the method without a write.
            String updated = difference.isBlank() ? null : removeOccurrence(
                    raw, target.uid(), difference);
            if (raw.equals(updated)) return;
            // A blank result from forIfMatch aborts instead of sending an unconditional write.
            String ifMatch = CalDavEntityTag.forIfMatch(etag);
            if (ifMatch.isBlank()) throw new IllegalStateException(
                    "Kein sicherer ETag für das Entfernen.");
            Request.Builder request = request(settings, url).header("If-Match", ifMatch);
            if (updated == null) request.delete();
            else request.put(RequestBody.create(updated,
                    MediaType.get("text/calendar; charset=utf-8")));
            try (Response response = client.newCall(request.build()).execute()) {
                // A pinned removal reports the conflict to the caller; an unpinned one re-reads
                // and validates again.
                if (response.code() == 412) {
                    if (!target.expectedEtag().isBlank())
                        throw new IllegalStateException(
                                "calendar.cancellation_assignment_changed");
                    continue;
                }
                // 404 on the write also counts as done, since the resource is gone; 201 is
                // accepted only for a PUT.
                boolean completed = response.code() == 200 || response.code() == 204
                        || response.code() == 404
                        || updated != null && response.code() == 201;
                if (!completed)
                    throw new IllegalStateException("CalDAV Entfernen nicht bestätigt: HTTP "
                            + response.code());
            } return;
        }
        // Reached only after three 412 responses to unpinned writes.
        throw new IllegalStateException("Termin gleichzeitig geändert; bitte erneut versuchen.");
    }

    /**
     * Throws unless the stored resource still fits the removal: every VEVENT has the target's UID,
     * no affected event is newer than the removal's sequence, each has the target's organizer, and
     * the account is among the invited attendees.
     */
    private static void validateRemoval(String raw, Removal target, String difference)
            throws Exception {
        List<CalendarInvitation> events = ICalendarInvitationParser.parseAll(raw, true);
        if (target.standaloneOnly() && (events.size() != 1
                || !CalendarOccurrenceAssignment.standalone(events.get(0))))
            throw new IllegalStateException("calendar.cancellation_assignment_changed");
        if (events.isEmpty() || events.stream().anyMatch(event -> !event.getUid().equals(
                target.uid()))) throw new IllegalStateException(
                        "Termin-ID hat sich geändert.");
        CalendarInvitation master = events.stream().filter(
                event -> event.getRecurrenceId().isBlank()).findFirst().orElse(null);
        // For one occurrence, the affected events are the overrides matching the UTC or date-only
        // value; when none exists the occurrence comes from the master, which is checked instead.
        List<CalendarInvitation> targets = difference.isBlank() ? events
                : events.stream().filter(event -> sameRecurrence(event.getRecurrenceId(),
                        occurrenceTimeZone(event), difference, "UTC")).toList();
        if (targets.isEmpty() && master != null) targets = List.of(master);
        if (targets.isEmpty()) throw new IllegalStateException(
                "Der Termin ist auf dem Server nicht mehr zugeordnet.");
        for (CalendarInvitation event : targets) {
            if (!target.linkedCancellation().isBlank())
                CalendarOccurrenceAssignment.requireCurrentIncomingRevision(
                        event.getRawCalendar(), target.linkedCancellation());
            if (event.getSequence() > target.sequence())
                throw new IllegalStateException(
                        "Der Termin auf dem Server ist neuer als die Absage.");
            String organizer = event.getOrganizer();
            if (organizer.isBlank() && master != null) organizer = master.getOrganizer();
            if (!organizer.equalsIgnoreCase(target.organizer()))
                throw new IllegalStateException(
                        "Der Einladende des Termins hat sich geändert.");
        }
        // Attendees come from the master for a whole-event removal and from the first affected
        // event otherwise, falling back to the master's list when that event lists none.
        CalendarInvitation attendeeTarget = difference.isBlank() && master != null
                ? master : targets.get(0);
        List<String> attendees = attendeeTarget.getAttendees();
        if (attendees.isEmpty() && master != null) attendees = master.getAttendees();
        if (attendees.stream().noneMatch(attendee -> attendee.equalsIgnoreCase(
                target.attendee())))
            throw new IllegalStateException(
                    "Das Konto ist für diesen Termin nicht eingeladen.");
    }

    /**
     * Drops the override of the given occurrence and excludes it from the master with an EXDATE
     * unless one for the same instant exists; returns the input string when neither happens.
     * Without a master for the UID it throws, even when an override was dropped.
     */
    static String removeOccurrence(String raw, String uid, String recurrenceId) throws Exception {
        if (!recurrenceId.matches("[0-9]{8}(T[0-9]{6}Z?)?"))
            throw new IllegalArgumentException("Ungültige Serieninstanz.");
        String timeZones = ICalendarInvitationParser.timeZoneComponents(
                ICalendarInvitationParser.unfold(raw));
        StringBuilder result = new StringBuilder(); StringBuilder event = null;
        boolean master = false, changed = false;
        // Same unfold-and-buffer pass as in patch: lines outside VEVENT blocks are copied except
        // empty ones, and each complete VEVENT is parsed with the collected time zones.
        for (String line : ICalendarInvitationParser.unfold(raw).replace("\r", "").split("\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) event = new StringBuilder(line + "\r\n");
            else if (event == null) {if (!line.isEmpty()) result.append(line).append("\r\n");}
            else {
                event.append(line).append("\r\n");
                if (line.equalsIgnoreCase("END:VEVENT")) {
                    String text = event.toString();
                    String calendar = "BEGIN:VCALENDAR\r\n" + timeZones + text + "END:VCALENDAR\r\n";
                    CalendarInvitation item = ICalendarInvitationParser.parse(calendar);
                    String zone = occurrenceTimeZone(item);
                    // Both values are read in the event's occurrence zone; the master never
                    // matches because its RECURRENCE-ID is blank, and a matching override is left
                    // out of the output.
                    if (item.getUid().equals(uid) && sameRecurrence(
                            item.getRecurrenceId(), zone, recurrenceId, zone)) {
                        changed = true; event = null; continue;
                    }
                    if (item.getUid().equals(uid) && item.getRecurrenceId().isBlank()) {
                        master = true;
                        String startProperty = CalendarMailScanner.eventPropertyLine(text,
                                "DTSTART");
                        // The master's DTSTART TZID decides how a local recurrenceId is written in
                        // the EXDATE.
                        String originalZone = ICalendarInvitationParser.parameter(startProperty
                                .substring(0, ICalendarInvitationParser.valueSeparator(
                                        startProperty)), "TZID");
                        // Date-only values get VALUE=DATE, UTC values and starts without TZID get
                        // no parameter, and a local time takes the master's DTSTART TZID so the
                        // EXDATE names the same wall-clock instance.
                        String parameter = recurrenceId.length() == 8 ? ";VALUE=DATE"
                                : recurrenceId.endsWith("Z") || originalZone.isBlank()
                                ? "" : ";TZID=" + ICalendarInvitationParser.encodedParameterValue(
                                        originalZone);
                        String exclusion = "EXDATE" + parameter + ":" + recurrenceId;
                        ZoneId seriesZone = CalendarDates.zoneOrLocal(item.getTimeZoneId());
                        // The exclusion is compared as an instant with the existing EXDATEs read
                        // in the series zone, so an equal EXDATE written in another form is not
                        // added twice.
                        long excludedStart = occurrenceEpoch(recurrenceId, item.getTimeZoneId());
                        if (!CalDavEventReader.recurrenceDates(calendar, "EXDATE", seriesZone)
                                .containsKey(excludedStart)) {
                            text = editEventProperties(text, UnaryOperator.identity(), exclusion);
                            changed = true;
                        }
                    }
                    result.append(text); event = null;
                }
            }
        }
        if (!master) throw new IllegalStateException(
                "Serienursprung fehlt; einzelne Instanz konnte nicht sicher entfernt werden.");
        return changed ? result.toString() : raw;
    }
}
