package de.teltedex.caldavmail.protocol;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Rewrites stored calendar text (raw iCalendar strings with CRLF lines) in place when an
 * invitation arrives, a participation changes or an event is moved. Every public edit compares the
 * component identities of the result with the expected list and throws rather than return a
 * document whose set of events changed unexpectedly.
 */
public final class CalendarFileCodec {

    /**
     * One event read from a calendar object, with the recurrence properties and zone kept beside
     * the projected event.
     */
    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}
    /**
     * Identity of one VEVENT in a document: UID, RECURRENCE-ID, its value type and time zone.
     * Lists of these are compared with equals, so all four fields must match.
     */
    public record DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) {}
    private record Component(String kind, String text) {}
    /**
     * Character offsets of a VEVENT in the unmodified input, end exclusive, so the text can be
     * spliced without re-serialising the rest.
     */
    private record PhysicalEvent(int start, int end) {}
    private record PhysicalComponent(String kind, int start, int end) {}

    /**
     * Replaces the stored component equal to identity with the single event of an incoming
     * REQUEST, keeping local user data and alarms. The incoming object must hold exactly one
     * component with the same UID and value type, and the same RECURRENCE-ID as the stored
     * projection.
     */
    public static String replaceOriginalRequest(String input, DocumentComponent identity, String incoming)
            throws Exception {
        // Called first so a malformed invitation fails before the stored document is touched.
        CalendarEventInfo receivedEvent = readReceivedRequest(incoming).event;
        List<DocumentComponent> before = originalDocumentComponents(input);
        // The position among VEVENTs; the projections, source components and physical spans below
        // are all indexed by it, so they must list events in the same order.
        int index = before.indexOf(identity);
        List<DocumentComponent> received = generatedExportComponents(incoming);
        if (index >= 0 && received.size() == 1) {
            DocumentComponent nextIdentity = received.get(0);
            if (identity.uid.equals(nextIdentity.uid) && identity.valueType.equals(nextIdentity.valueType)) {
                // A leading byte order mark is dropped before parsing but kept in input, because
                // the spans from physicalEvents are offsets into input itself.
                List<Component> source = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
                List<FileEvent> projections = readCalendarObject(source);
                CalendarEventInfo oldProjection = projections.get(index).event;
                if (!oldProjection.getRecurrenceId().equals(receivedEvent.getRecurrenceId())) {
                    throw invalid();
                }
                List<Component> incomingParts = calendarComponents(incoming.startsWith("\ufeff") ? incoming.substring(1)
                        : incoming);
                String oldEvent = source.stream().filter(c -> c.kind.equals("VEVENT"))
                        .toList().get(index).text;
                String newEvent = incomingParts.stream().filter(c -> c.kind.equals("VEVENT"))
                        .findFirst().orElseThrow(CalendarFileCodec::invalid).text;
                CalendarInvitation request = ICalendarInvitationParser.parse(incoming);
                // An absent METHOD is accepted; any method other than REQUEST is rejected.
                if (!request.getMethod().isBlank() && !request.getMethod().equalsIgnoreCase("REQUEST")) {
                    throw invalid();
                }
                String organizer = oldProjection.getOrganizer();
                if (organizer.isBlank() && !identity.recurrenceId.isEmpty()) {
                    // A detached occurrence without organizer takes the organizer of its series master.
                    for (FileEvent item : projections) {
                        CalendarEventInfo master = item.event;
                        if (master.getUid().equals(identity.uid) && master.getRecurrenceId().isEmpty()) {
                            organizer = master.getOrganizer();
                            break;
                        }
                    }
                }
                // Only the stored organizer may replace the event; a blank stored organizer (after
                // the master fallback) always leads to the mismatch error.
                if (!organizer.isBlank() && organizer.equalsIgnoreCase(request.getOrganizer())) {
                    // Same ordering rule as requireRequestVersion: a lower SEQUENCE is older; with
                    // equal SEQUENCE an earlier DTSTAMP, or an uncancelled request over a
                    // cancelled event, is also older. DTSTAMP values are compared as text, which
                    // matches time order only for the same fixed format.
                    if (request.getSequence() < oldProjection.getSequence()) {
                        throw new IllegalArgumentException("Die Einladung ist \u00e4lter als der gespeicherte Termin.");
                    }
                    if (request.getSequence() == oldProjection.getSequence()) {
                        String oldStamp = propertyValue(topLevelProperty(oldEvent, "DTSTAMP"));
                        String newStamp = propertyValue(topLevelProperty(newEvent, "DTSTAMP"));
                        if (!oldStamp.isEmpty() && !newStamp.isEmpty() && newStamp.compareTo(oldStamp) < 0
                                || propertyValue(topLevelProperty(oldEvent, "STATUS")).equalsIgnoreCase("CANCELLED")
                                && !propertyValue(topLevelProperty(newEvent, "STATUS")).equalsIgnoreCase("CANCELLED")) {
                            throw new IllegalArgumentException("Die Einladung ist \u00e4lter als der gespeicherte Termin.");
                        }
                    }
                    // Time zones of the request may clash with stored ones of the same TZID; the
                    // identity's zone is mapped through the rename so the final comparison expects
                    // the alias.
                    RequestEdit edit = requestTimezones(source, incomingParts, newEvent);
                    nextIdentity = new DocumentComponent(nextIdentity.uid, nextIdentity.recurrenceId,
                            nextIdentity.valueType,
                            edit.renamed.getOrDefault(nextIdentity.timeZone, nextIdentity.timeZone));
                    String replacement = requestWithUserData(edit.text, oldEvent);
                    PhysicalEvent span = physicalEvents(input).get(index);
                    // The replacement is folded before splicing, since requestWithUserData works
                    // on unfolded lines.
                    String result = input.substring(0, span.start) + fold(new StringBuilder(replacement))
                            + input.substring(span.end);
                    result = addRequiredTimezones(result, replacement, edit.zones);
                    List<DocumentComponent> expected = new ArrayList<>(before);
                    expected.set(index, nextIdentity);
                    // Guards against the splice or the added zones changing any other component or
                    // the replaced identity.
                    if (!originalDocumentComponents(result).equals(expected)) {
                        throw invalid();
                    }
                    return result;
                }
                throw invitationOrganizerMismatch();
            }
            throw invalid();
        }
        throw invalid();
    }

    private record RequestEdit(String text, Map<String, String> zones, Map<String, String> renamed) {}

    /**
     * Replaces every stored component of master's UID with the received series. The received
     * object may hold only that UID and must contain exactly one master (empty RECURRENCE-ID).
     */
    public static String replaceOriginalSeriesRequest(String input, DocumentComponent master, String incoming)
            throws Exception {
        List<DocumentComponent> before = originalDocumentComponents(input);
        int masterIndex = before.indexOf(master);
        List<DocumentComponent> receivedKeys = originalDocumentComponents(incoming);
        if (masterIndex >= 0 && master.recurrenceId.isEmpty()
                && !receivedKeys.stream().anyMatch(k -> !k.uid.equals(master.uid))
                && receivedKeys.stream().filter(k -> k.recurrenceId.isEmpty()).count() == 1L) {
            String method = propertyValue(topLevelProperty(incoming.startsWith("\ufeff") ? incoming.substring(1)
                    : incoming, "METHOD"));
            if (!method.isBlank() && !method.equalsIgnoreCase("REQUEST")) {
                throw invalid();
            }
            List<Component> source = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
            List<Component> received = calendarComponents(incoming.startsWith("\ufeff") ? incoming.substring(1)
                    : incoming);
            List<Component> oldEvents = source.stream().filter(c -> c.kind.equals("VEVENT")).toList();
            List<Component> newEvents = received.stream().filter(c -> c.kind.equals("VEVENT")).toList();
            List<FileEvent> oldProjection = readCalendarObject(source);
            List<FileEvent> newProjection = readCalendarObject(received);
            int newMaster = -1;
            Map<String, Integer> oldByOccurrence = new HashMap<>();
            // Maps each stored occurrence of the series to its index; the master maps to the empty
            // key. A duplicate occurrence in the stored text is rejected.
            for (int i = 0; i < before.size(); i++) {
                if (before.get(i).uid.equals(master.uid)
                        && oldByOccurrence.put(occurrenceIdentity(oldProjection.get(i)), i) != null) {
                    throw invalid();
                }
            }
            Map<String, Integer> newByOccurrence = new HashMap<>();
            String zones = received.stream().filter(c -> c.kind.equals("VTIMEZONE")).map(Component::text)
                    .collect(Collectors.joining());
            // Relies on receivedKeys, newProjection and newEvents having the same length and
            // order.
            for (int i = 0; i < receivedKeys.size(); i++) {
                if (receivedKeys.get(i).recurrenceId.isEmpty()) {
                    newMaster = i;
                }
                if (newByOccurrence.put(occurrenceIdentity(newProjection.get(i)), i) != null) {
                    throw invalid();
                }
                // Each received component has to be a valid request on its own.
                readReceivedRequest("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + zones
                        + newEvents.get(i).text + "END:VCALENDAR\r\n");
            }
            if (newMaster < 0) {
                throw invalid();
            }
            String organizer = oldProjection.get(masterIndex).event.getOrganizer();
            if (!organizer.isBlank() && organizer.equalsIgnoreCase(newProjection.get(newMaster).event.getOrganizer())) {
                // Stored occurrences with no counterpart in the request are checked against the
                // new master, so a series request cannot quietly drop a newer stored exception.
                for (Map.Entry<String, Integer> entry : oldByOccurrence.entrySet()) {
                    int i = entry.getValue();
                    CalendarEventInfo old = oldProjection.get(i).event;
                    if (!old.getOrganizer().isBlank() && !organizer.equalsIgnoreCase(old.getOrganizer())) {
                        throw invitationOrganizerMismatch();
                    }
                    Integer replacement = newByOccurrence.get(entry.getKey());
                    if (replacement == null) {
                        requireRequestVersion(oldProjection.get(i), oldEvents.get(i).text, newProjection.get(newMaster),
                                newEvents.get(newMaster).text);
                    }
                }
                // All received events are processed in one pass so the zone renames are applied
                // consistently to every one of them.
                RequestEdit edit = requestTimezones(source, received,
                        newEvents.stream().map(Component::text).collect(Collectors.joining()));
                List<Component> mapped = calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                        + edit.text + "END:VCALENDAR\r\n").stream().filter(c -> c.kind.equals("VEVENT"))
                        .toList();
                StringBuilder replacement = new StringBuilder();
                for (int i = 0; i < newProjection.size(); i++) {
                    CalendarEventInfo event = newProjection.get(i).event;
                    if (!organizer.equalsIgnoreCase(event.getOrganizer())) {
                        throw invitationOrganizerMismatch();
                    }
                    // A received occurrence unknown to the stored series is versioned against, and
                    // inherits user data from, the stored master.
                    int oldIndex = oldByOccurrence.getOrDefault(occurrenceIdentity(newProjection.get(i)), masterIndex);
                    requireRequestVersion(oldProjection.get(oldIndex), oldEvents.get(oldIndex).text,
                            newProjection.get(i), newEvents.get(i).text);
                    // mapped is indexed like newProjection because edit.text keeps the received
                    // VEVENTs in their order.
                    replacement.append(requestWithUserData(mapped.get(i).text, oldEvents.get(oldIndex).text));
                }
                // The whole series is written where its first component stood; its other components are dropped.
                List<PhysicalEvent> spans = physicalEvents(input);
                StringBuilder result = new StringBuilder();
                int cursor = 0;
                boolean inserted = false;
                for (int i = 0; i < spans.size(); i++) {
                    PhysicalEvent span = spans.get(i);
                    result.append(input, cursor, span.start);
                    if (!before.get(i).uid.equals(master.uid)) {
                        result.append(input, span.start, span.end);
                    } else if (!inserted) {
                        result.append(fold(replacement));
                        inserted = true;
                    }
                    cursor = span.end;
                }
                result.append(input, cursor, input.length());
                String text = addRequiredTimezones(result.toString(), replacement.toString(), edit.zones);
                List<DocumentComponent> after = originalDocumentComponents(text);
                // Expected count: stored components minus the stored series plus the received
                // ones, e.g. 5 stored with a series of 3 and 2 received gives 4. All components of
                // other UIDs must stay as they were, in order.
                if (after.size() == before.size() - oldByOccurrence.size() + receivedKeys.size() && before.stream()
                        .filter(k -> !k.uid.equals(master.uid)).toList()
                        .equals(after.stream().filter(k -> !k.uid.equals(master.uid)).toList())) {
                    return text;
                }
                throw invalid();
            }
            throw invitationOrganizerMismatch();
        }
        throw invalid();
    }

    /**
     * Key for matching occurrences across documents: empty for the master, otherwise the
     * RECURRENCE-ID prefixed by its value type, so a date and a date-time with equal text do not
     * collide.
     */
    private static String occurrenceIdentity(FileEvent item) {
        String recurrence = item.event.getRecurrenceId();
        return recurrence.isEmpty() ? "" : (item.event.isAllDay() ? "DATE:" : "DATE-TIME:") + recurrence;
    }

    private static IllegalArgumentException olderRequest() {
        return new IllegalArgumentException("Die Einladung ist \u00e4lter als der gespeicherte Termin.");
    }

    private static void requireRequestVersion(FileEvent old, String oldText, FileEvent received, String newText) {
        if (received.event.getSequence() < old.event.getSequence()) {
            throw olderRequest();
        }
        if (received.event.getSequence() == old.event.getSequence()) {
            String oldStamp = propertyValue(topLevelProperty(oldText, "DTSTAMP"));
            String newStamp = propertyValue(topLevelProperty(newText, "DTSTAMP"));
            if (!oldStamp.isEmpty() && !newStamp.isEmpty() && newStamp.compareTo(oldStamp) < 0
                    || old.event.isCancelled() && !received.event.isCancelled()) {
                throw olderRequest();
            }
        }
    }

    /**
     * Collects the received VTIMEZONEs actually referenced by newEvent. A TZID that is already
     * stored with a different definition is renamed to an alias derived from the SHA-256 of the
     * received definition. Unreferenced received zones are skipped.
     */
    private static RequestEdit requestTimezones(List<Component> source, List<Component> incomingParts, String newEvent)
            throws Exception {
        Map<String, String> zones = new LinkedHashMap<>();
        for (Component part : source) {
            if (part.kind.equals("VTIMEZONE")) {
                zones.put(timezoneId(part.text), part.text);
            }
        }
        Map<String, String> addedZones = new LinkedHashMap<>();
        Map<String, String> renamedZones = new LinkedHashMap<>();
        Set<String> incomingZoneIds = incomingParts.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> timezoneId(c.text)).collect(Collectors.toSet());
        for (Component part : incomingParts) {
            if (part.kind.equals("VTIMEZONE")) {
                String id = timezoneId(part.text);
                if (!usesTimezone(newEvent, id)) {
                    continue;
                }
                String definition = part.text;
                if (zones.containsKey(id) && !zones.get(id).equals(part.text)) {
                    // Only fixed-offset zones may be renamed to avoid a clash with the stored definition.
                    if (fixedTimezoneOffset(part.text) == null) {
                        throw new IllegalArgumentException("Die Zeitzonendefinition der Einladung widerspricht dem Kalenderoriginal.");
                    }
                    String base = "MOrga-" + new BigInteger(1,
                            MessageDigest.getInstance("SHA-256").digest(part.text.getBytes(StandardCharsets.UTF_8)))
                            .toString(16);
                    String alias = base;
                    int suffix = 0;
                    // Tries the base alias, then base-1, base-2, and so on, until the alias is
                    // neither a received TZID nor bound to a different definition. An alias
                    // already holding an identical definition is reused.
                    while (true) {
                        // Only the exact unfolded "TZID:..." line of the zone is replaced; the
                        // definition must therefore hold it as its own CRLF-delimited line.
                        definition = part.text.replace("\r\n" + topLevelProperty(part.text, "TZID") + "\r\n",
                                "\r\nTZID:" + alias + "\r\n");
                        String existing = zones.containsKey(alias) ? zones.get(alias) : addedZones.get(alias);
                        if (!incomingZoneIds.contains(alias) && (existing == null || existing.equals(definition))) {
                            renamedZones.put(id, alias);
                            id = alias;
                            break;
                        }
                        suffix++;
                        alias = base + "-" + suffix;
                    }
                }
                addedZones.put(id, definition);
            }
        }
        // TZID parameters in the event are rewritten only when a rename happened, so unchanged
        // requests keep their text.
        if (!renamedZones.isEmpty()) {
            StringBuilder mapped = new StringBuilder();
            for (String line : newEvent.split("\r\n")) {
                mapped.append(mapTimezoneParameter(line, renamedZones::get)).append("\r\n");
            }
            newEvent = mapped.toString();
        }
        return new RequestEdit(newEvent, addedZones, renamedZones);
    }

    /**
     * Adds a received exception for an occurrence not yet stored. The occurrence is first
     * materialized from the master, then replaced like any stored component. Expects
     * materialization to append the new component last.
     */
    public static String appendOriginalRequest(String input, DocumentComponent master, String incoming) throws Exception {
        CalendarEventInfo event = readReceivedRequest(incoming).event;
        DocumentComponent received = generatedExportComponents(incoming).get(0);
        if (master.recurrenceId.isEmpty() && master.uid.equals(received.uid) && !received.recurrenceId.isEmpty()) {
            String materialized = materializeOriginalOccurrence(input, master, event.getRecurrenceId(), "UTC");
            List<DocumentComponent> keys = originalDocumentComponents(materialized);
            return replaceOriginalRequest(materialized, keys.get(keys.size() - 1), incoming);
        }
        throw invalid();
    }

    private static boolean usesTimezone(String event, String id) {
        for (String line : event.split("\r\n")) {
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon > 0 && id.equals(ICalendarInvitationParser.parameter(line.substring(0, colon), "TZID"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the event from the received text but keeps the user properties and alarms of the
     * previous version. Received user properties and received top-level VALARMs are dropped, and
     * the kept ones are inserted just before END:VEVENT.
     */
    private static String requestWithUserData(String incoming, String previous) {
        Map<String, List<String>> local = eventFields(previous);
        List<String> retained = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : local.entrySet()) {
            if (requestUserProperty(entry.getKey())) {
                retained.addAll(entry.getValue());
            }
        }
        String alarms = String.join("", eventAlarms(previous));
        StringBuilder result = new StringBuilder();
        int depth = 0;
        // Depth of a received alarm being skipped, 0 when none is.
        int skipAlarmAt = 0;
        for (String line : ICalendarInvitationParser.unfold(incoming).split("\r\n")) {
            // Matching is case-insensitive; depth 1 is the VEVENT itself, deeper levels are its
            // subcomponents.
            boolean begin = line.regionMatches(true, 0, "BEGIN:", 0, 6);
            boolean end = line.regionMatches(true, 0, "END:", 0, 4);
            if (begin) {
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) {
                    skipAlarmAt = 2;
                }
                depth++;
            }
            if (depth == 1 && line.equalsIgnoreCase("END:VEVENT")) {
                for (String property : retained) {
                    result.append(property).append("\r\n");
                }
                result.append(alarms);
            }
            String name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
            // Blank lines are skipped so unfolding cannot leave empty lines in the output.
            if (skipAlarmAt == 0 && (depth != 1 || !requestUserProperty(name)) && !line.isEmpty()) {
                result.append(line).append("\r\n");
            }
            if (end) {
                // The END of the skipped alarm is still swallowed because skipAlarmAt is cleared
                // only after the check above.
                if (depth == skipAlarmAt) {
                    skipAlarmAt = 0;
                }
                depth--;
            }
        }
        return result.toString();
    }

    private static boolean requestUserProperty(String name) {
        return name.equals("CATEGORIES") || name.equals("X-MOZ-LASTACK") || name.startsWith("X-MOZ-SNOOZE-TIME");
    }

    /**
     * Prepares a single-series object for moving: optionally applies the edit to its master, then
     * removes every component that is neither VEVENT nor VTIMEZONE. The object must contain one
     * master and only one UID.
     */
    public static String prepareOriginalMove(String input, CalendarEventPayload edited) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        List<DocumentComponent> masters = identities.stream()
                .filter(key -> key.recurrenceId.isEmpty()).toList();
        if (masters.size() == 1
                && !identities.stream().anyMatch(key -> !key.uid.equals(masters.get(0).uid))) {
            String text = edited == null ? input : editOriginalComponent(input, masters.get(0), edited, true);
            // Keep only events and time zones among the calendar's components.
            StringBuilder result = new StringBuilder();
            int offset = 0;
            for (PhysicalComponent span : physicalComponents(text)) {
                if (!span.kind.equals("VEVENT") && !span.kind.equals("VTIMEZONE")) {
                    // Text up to each dropped component is copied and its span skipped; kept
                    // components stay inside the copied ranges.
                    result.append(text, offset, span.start);
                    offset = span.end;
                }
            }
            text = result.append(text, offset, text.length()).toString();
            if (!originalDocumentComponents(text).equals(identities)) {
                throw invalid();
            }
            return text;
        }
        throw invalid();
    }

    public static String editOriginalParticipation(String input, DocumentComponent identity, String participant,
            String status, int expectedSequence) throws Exception {
        return editOriginalParticipation(input, identity, participant, status, expectedSequence, null);
    }

    /**
     * Sets PARTSTAT of exactly one ATTENDEE of the identified component. Only ACCEPTED, TENTATIVE
     * or DECLINED are accepted, and the change fails when SEQUENCE differs from expectedSequence
     * or the participant is the organizer.
     */
    public static String editOriginalParticipation(String input, DocumentComponent identity, String participant,
            String status, int expectedSequence, String responseRevision) throws Exception {
        if (Set.of("ACCEPTED", "TENTATIVE", "DECLINED").contains(status) && participant != null
                && !participant.isBlank()) {
            List<DocumentComponent> identities = originalDocumentComponents(input);
            int index = identities.indexOf(identity);
            if (index < 0) {
                throw invalid();
            }
            List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
            CalendarEventInfo old = readCalendarObject(components).get(index).event;
            if (old.getSequence() == expectedSequence && !old.getOrganizer().equalsIgnoreCase(participant)) {
                String component = components.stream().filter(c -> c.kind.equals("VEVENT"))
                        .toList().get(index).text;
                String replyKey = CalendarMailDavService.replyRevisionKey(participant);
                if (responseRevision != null) {
                    // A response revision is a ten-digit sequence, a slash and a UTC timestamp,
                    // e.g. 0000000003/20240101T120000Z; the fixed widths make text order match
                    // revision order. Its sequence part may not be below expectedSequence.
                    if (!responseRevision.matches("[0-9]{10}/[0-9]{8}T[0-9]{6}Z")
                            || Long.parseLong(responseRevision.substring(0, 10)) < expectedSequence) {
                        throw invalid();
                    }
                    // A response that is not newer than the stored one leaves the calendar unchanged.
                    if (CalendarMailScanner.property(component, replyKey).compareTo(responseRevision) >= 0) {
                        return input;
                    }
                }
                StringBuilder updated = new StringBuilder();
                int depth = 0;
                int matches = 0;
                for (String line : ICalendarInvitationParser.unfold(component).split("\r\n")) {
                    if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                        depth++;
                    }
                    // Only the component's own ATTENDEE lines count; the character after the name
                    // must end it, so longer property names are not matched.
                    if (depth == 1 && line.length() > 8 && line.regionMatches(true, 0, "ATTENDEE", 0, 8)
                            && (line.charAt(8) == ';' || line.charAt(8) == ':')) {
                        int colon = ICalendarInvitationParser.valueSeparator(line);
                        if (colon > 0 && line.substring(colon + 1).replaceFirst("(?i)^mailto:", "").trim()
                                .equalsIgnoreCase(participant.trim())) {
                            line = ICalendarInvitationParser.withParameter(line.substring(0, colon), "PARTSTAT", status)
                                    + line.substring(colon);
                            matches++;
                        }
                    }
                    updated.append(line).append("\r\n");
                    if (line.regionMatches(true, 0, "END:", 0, 4)) {
                        depth--;
                    }
                }
                // Zero or several matching attendee lines make the target ambiguous and are
                // rejected.
                if (matches != 1) {
                    throw invalid();
                }
                PhysicalEvent span = physicalEvents(input).get(index);
                String updatedText = responseRevision == null ? updated.toString()
                        : replaceComponentProperty(updated.toString(), replyKey, responseRevision, true);
                String result = input.substring(0, span.start) + fold(new StringBuilder(updatedText))
                        + input.substring(span.end);
                if (!originalDocumentComponents(result).equals(identities)) {
                    throw invalid();
                }
                return result;
            }
            throw invalid();
        }
        throw invalid();
    }

    public record OriginalReplyScheduling(String text, String agent) {}

    /**
     * Builds a standalone calendar holding one stored component plus all stored time zones. It
     * must parse to exactly one event.
     */
    public static String originalReplyComponent(String input, DocumentComponent identity) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        String event = components.stream().filter(c -> c.kind.equals("VEVENT")).toList()
                .get(index).text;
        StringBuilder result = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        components.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .forEach(c -> result.append(c.text));
        result.append(event).append("END:VCALENDAR\r\n");
        if (ICalendarInvitationParser.parseAll(result.toString(), true).size() != 1) {
            throw invalid();
        }
        return result.toString();
    }
}
