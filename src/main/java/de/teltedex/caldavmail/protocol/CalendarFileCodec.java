package de.teltedex.caldavmail.protocol;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class CalendarFileCodec {

    public record OriginalExportSelection(DocumentComponent component, String standaloneUid, Cancellation cancellation) {}

    public record OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected,
            boolean generated, String interpretationTimeZone) {
        public OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected,
                boolean generated) {
            this(documentId, text, selected, generated, "");
        }
    }

    private record PhysicalEvent(int start, int end) {}

    private record PhysicalComponent(String kind, int start, int end) {}

    private record ComponentEdit(String text, Map<String, String> zones) {}

    private static final String HEADER = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n";
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
    private static final ThreadLocal<Instant> ORIGINAL_EDIT_TIME = new ThreadLocal<>();

    private CalendarFileCodec() {}

    /** Runs the operation with a fixed edit time; only whole seconds up to the end of year 9999 are accepted. */
    public static <T> T withOriginalEditTime(long epochMillis, CalendarOperation<T> operation) throws Exception {
        // 253402300799000 ms is 9999-12-31T23:59:59Z, the last whole second the four-digit UTC
        // pattern can print; the % 1000 test keeps sub-second times out because the stamp format
        // has no fraction.
        if (epochMillis > 0L && epochMillis <= 253402300799000L && epochMillis % 1000L == 0L) {
            // The previous value is kept so nested calls restore the outer edit time instead of
            // clearing it.
            Instant previous = ORIGINAL_EDIT_TIME.get();
            ORIGINAL_EDIT_TIME.set(Instant.ofEpochMilli(epochMillis));
            try {
                return operation.run();
            } finally {
                // remove() rather than set(null) leaves no entry behind on pooled threads once the
                // outermost call ends.
                if (previous == null) {
                    ORIGINAL_EDIT_TIME.remove();
                } else {
                    ORIGINAL_EDIT_TIME.set(previous);
                }
            }
        }
        throw new IllegalArgumentException("Invalid original edit time");
    }

    /**
     * Returns the fixed edit time of the current thread if one is set, so repeated stamps in one
     * operation are identical; otherwise the wall clock.
     */
    private static Instant originalEditNow() {
        Instant fixed = ORIGINAL_EDIT_TIME.get();
        return fixed == null ? Instant.now() : fixed;
    }

    @FunctionalInterface
    public interface CalendarOperation<T> { T run() throws Exception; }

    public static <T> T withTimeZoneContext(String timeZone, CalendarOperation<T> operation) throws Exception {
        return CalendarParsingContext.with(requireDefaultTimeZone(timeZone), operation);
    }

    public static String normalizeTimeZoneContext(String timeZone) {
        return requireDefaultTimeZone(timeZone).getId();
    }

    /**
     * Returns the single UID shared by all VEVENTs; zero events, a missing or repeated UID
     * property, a blank UID or two different UIDs all fail.
     */
    public static String requestUidForContext(String document) {
        // A leading byte order mark is dropped so the first BEGIN line is recognised.
        String text = document.startsWith("\uFEFF") ? document.substring(1) : document;
        Set<String> result = new HashSet<>();
        for (Component component : calendarComponents(text)) {
            if (!component.kind.equals("VEVENT")) continue;
            if (eventFields(component.text).getOrDefault("UID", List.of()).size() != 1)
                throw invalid();
            String property = topLevelProperty(component.text, "UID").trim();
            String uid = ICalendarInvitationParser.unescape(propertyValue(property));
            if (uid.isBlank())
                throw invalid();
            result.add(uid);
        }
        if (result.size() != 1)
            throw invalid();
        return result.iterator().next();
    }

    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}
    private record Component(String kind, String text) {}

    public record Cancellation(int sequence, String stamp, String comment) {}

    public record ExportEvent(CalendarEventPayload event, String recurrenceProperties, String recurrenceId,
            Cancellation cancellation) {}

    public record RawExport(String icalendar, int eventCount) {}

    public record DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) {}

    private record StoredOrganizer(String address, String property) {}

    private record ExportCalendar(Map<String, String> timezones, List<String> events) {
        void appendTo(StringBuilder result) {
            result.append(HEADER);
            timezones.values().forEach(result::append);
            events.forEach(result::append);
            result.append("END:VCALENDAR\r\n");
        }
    }

    public static List<DocumentComponent> originalDocumentComponents(String input) throws Exception {
        List<DocumentComponent> result = originalContainerComponents(input);
        if (result.isEmpty())
            throw invalid();
        return result;
    }

    public static List<DocumentComponent> originalDocumentComponents(String input, String defaultTimeZone)
            throws Exception {
        List<DocumentComponent> result = originalContainerComponents(input, defaultTimeZone);
        if (result.isEmpty())
            throw invalid();
        return result;
    }

    public static List<DocumentComponent> originalContainerComponents(String input) throws Exception {
        return containerComponents(input, false);
    }

    public static List<DocumentComponent> originalContainerComponents(String input, String defaultTimeZone)
            throws Exception {
        return containerComponents(input, false, requireDefaultTimeZone(defaultTimeZone));
    }

    public static List<DocumentComponent> generatedExportComponents(String input) throws Exception {
        return containerComponents(input, true);
    }

    private static List<DocumentComponent> containerComponents(String input, boolean strictExport) throws Exception {
        return containerComponents(input, strictExport, CalendarParsingContext.zone());
    }

    /**
     * Validates the calendar and lists one identity per VEVENT in document order; callers use the
     * list index to find the matching physical component, so order must match the VEVENT order of
     * calendarComponents.
     */
    private static List<DocumentComponent> containerComponents(
            String input, boolean strictExport, ZoneId defaultTimeZone) throws Exception {
        String text = input.startsWith("\uFEFF") ? input.substring(1) : input;
        List<Component> components = calendarComponents(text);
        Map<String, String> timezones = fixedTimezoneOffsets(components);
        if (strictExport) {
            // Generated exports are validated event by event; stored originals as one calendar object.
            for (Component component : components)
                if (component.kind.equals("VEVENT"))
                    readEvent(component.text, timezones, defaultTimeZone);
        } else if (components.stream().anyMatch(c -> c.kind.equals("VEVENT"))) {
            // Originals are parsed together so overrides are checked against their master; a
            // container with no VEVENT skips this and yields an empty list.
            readCalendarObject(components, defaultTimeZone);
        }
        List<DocumentComponent> result = new ArrayList<>();
        Set<DocumentComponent> unique = new HashSet<>();
        for (Component component : components) {
            if (!component.kind.equals("VEVENT")) continue;
            Map<String, List<String>> fields = eventFields(component.text);
            // Exactly one UID and at most one RECURRENCE-ID per event; anything else makes the
            // identity ambiguous.
            if (fields.getOrDefault("UID", List.of()).size() != 1
                    || fields.getOrDefault("RECURRENCE-ID", List.of()).size() > 1)
                throw invalid();
            String uid = ICalendarInvitationParser.unescape(propertyValue(topLevelProperty(component.text, "UID")));
            String raw = topLevelProperty(component.text, "RECURRENCE-ID");
            if (uid.isBlank()) throw invalid();
            String id = propertyValue(raw);
            String type = "";
            String timezone = "";
            if (raw != null) {
                String head = raw.substring(0, ICalendarInvitationParser.valueSeparator(raw));
                type = ICalendarInvitationParser.parameter(head, "VALUE");
                // A RECURRENCE-ID without VALUE defaults to DATE-TIME, and the type is upper-cased
                // so "date" and "DATE" give equal identities.
                if (type.isBlank()) type = "DATE-TIME";
                type = type.toUpperCase(Locale.ROOT);
                timezone = ICalendarInvitationParser.parameter(head, "TZID");
                if (id.isBlank())
                    throw invalid();
                if (type.equals("DATE")) {
                    // A DATE id is exactly eight digits, e.g. 20240131, and cannot carry a TZID.
                    if (!id.matches("[0-9]{8}") || !timezone.isBlank())
                        throw invalid();
                } else if (type.equals("DATE-TIME")) {
                    // A DATE-TIME id is e.g. 20240131T090000 or 20240131T090000Z; a UTC "Z" value
                    // may not also name a TZID.
                    if (!id.matches("[0-9]{8}T[0-9]{6}Z?")
                            || id.endsWith("Z") && !timezone.isBlank())
                        throw invalid();
                } else {
                    throw invalid();
                }
            }
            DocumentComponent key = new DocumentComponent(uid, id, type, timezone);
            // Two components with the same UID, id, type and zone are rejected as duplicates.
            if (!unique.add(key)) throw invalid();
            result.add(key);
        }
        return List.copyOf(result);
    }

    /**
     * Copies a stored family under a new UID, rewriting only the UID of each VEVENT and keeping
     * every other byte in place.
     */
    public static String copyOriginalFamily(String original, String newUid)
            throws Exception {
        String exact = forCalDavResource(original);
        List<DocumentComponent> source = originalDocumentComponents(exact);
        // The new UID must differ from the old one, stay within 200 characters and hold no control
        // characters, and the family must have exactly one master.
        if (newUid == null || newUid.isBlank() || newUid.length() > 200
                || newUid.equals(source.get(0).uid())
                || newUid.chars().anyMatch(c -> c < 32 || c == 127)
                || source.stream().filter(c -> c.recurrenceId().isEmpty())
                .count() != 1) throw invalid();
        StringBuilder result = new StringBuilder();
        // offset marks the end of the last copied event, so text between events, including
        // VTIMEZONEs, passes through unchanged.
        int offset = 0;
        for (PhysicalEvent event : physicalEvents(exact)) {
            result.append(exact, offset, event.start);
            result.append(replaceComponentProperty(exact.substring(event.start,
                    event.end), "UID", originalExportText(newUid), false));
            offset = event.end;
        }
        result.append(exact, offset, exact.length());
        List<DocumentComponent> expected = source.stream()
                .map(c -> new DocumentComponent(newUid, c.recurrenceId(),
                        c.valueType(), c.timeZone())).toList();
        String copy = result.toString();
        // Re-reading the copy must give the same identities with only the UID changed, in the same
        // order.
        if (!originalDocumentComponents(copy).equals(expected)) throw invalid();
        return copy;
    }

    /**
     * Reduces an original to a single-UID CalDAV resource holding only VEVENT and VTIMEZONE
     * components.
     */
    public static String forCalDavResource(String original) throws Exception {
        List<DocumentComponent> raw = originalContainerComponents(original);
        if (raw.isEmpty() || raw.stream().map(DocumentComponent::uid)
                .distinct().count() != 1) throw invalid();
        List<PhysicalComponent> physical = physicalComponents(original);
        String text = original.startsWith("\uFEFF") ? original.substring(1)
                : original;
        List<Component> parsed = calendarComponents(text);
        // The raw scanner and the parser must see the same component kinds in the same order, or
        // the physical offsets could not be trusted for slicing.
        if (!physical.stream().map(PhysicalComponent::kind).toList()
                .equals(parsed.stream().map(c -> c.kind).toList()))
            throw invalid();
        // METHOD lines between components are dropped, VEVENT and VTIMEZONE
        // components are copied unchanged and all other components are left out.
        StringBuilder result = new StringBuilder();
        int offset = 0;
        for (PhysicalComponent component : physical) {
            result.append(withoutCalendarMethod(
                    original.substring(offset, component.start)));
            if (component.kind.equals("VEVENT")
                    || component.kind.equals("VTIMEZONE"))
                result.append(original, component.start, component.end);
            offset = component.end;
        }
        result.append(withoutCalendarMethod(original.substring(offset)));
        String document = result.toString();
        // Dropping METHOD and other components must not change any event identity.
        if (!originalContainerComponents(document).equals(raw)) throw invalid();
        if (calendarComponents(document.startsWith("\uFEFF")
                ? document.substring(1) : document).stream().anyMatch(
                c -> !c.kind.equals("VEVENT") && !c.kind.equals("VTIMEZONE")))
            throw invalid();
        return document;
    }

    /**
     * Removes every logical line named METHOD, including its folded continuation lines, and copies
     * all other bytes as they are.
     */
    private static String withoutCalendarMethod(String data) {
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < data.length();) {
            int start = offset;
            StringBuilder logical = new StringBuilder();
            boolean fold = false;
            do {
                int end = offset;
                while (end < data.length()
                        && data.charAt(end) != '\r' && data.charAt(end) != '\n')
                    end++;
                // A continuation line starts with one space or tab that belongs to the fold, so it
                // is skipped when building the logical line.
                logical.append(data, fold ? offset + 1 : offset, end);
                offset = end;
                // Accepts CRLF, a bare CR or a bare LF as the line end; the whole raw span, line
                // ends included, is copied when the line is kept.
                if (offset < data.length()
                        && data.charAt(offset++) == '\r' && offset < data.length()
                        && data.charAt(offset) == '\n') offset++;
                fold = offset < data.length()
                        && (data.charAt(offset) == ' ' || data.charAt(offset) == '\t');
            } while (fold);
            // The property name ends at the first ';' or ':', so "METHOD;X=1:REQUEST" is removed
            // as well.
            String name = logical.toString().split("[;:]", 2)[0];
            if (!name.equalsIgnoreCase("METHOD")) result.append(data, start, offset);
        }
        return result.toString();
    }

    /**
     * Reads a calendar file received by mail. Only files without METHOD or with
     * METHOD PUBLISH are accepted, and all events must share one UID.
     */
    public static List<FileEvent> readMailImport(String document) throws Exception {
        // 33_554_432 bytes is 32 MiB of UTF-8, checked before any parsing.
        if (document.getBytes(StandardCharsets.UTF_8).length > 33_554_432)
            throw invalid();
        if (ICalendarInvitationParser.parseAll(document, true).stream().anyMatch(value ->
                !value.getMethod().isBlank()
                && !value.getMethod().equalsIgnoreCase("PUBLISH")))
            throw invalid();
        // Mail files are checked strictly, event by event, like generated exports.
        List<DocumentComponent> raw = generatedExportComponents(document);
        if (raw.isEmpty() || raw.stream()
                .map(DocumentComponent::uid).distinct().count() != 1)
            throw invalid();
        String managed = CalDavMailFileImporter.withoutServerScheduling(document);
        // A file with a master is read as a whole family; otherwise it must hold a single occurrence.
        if (raw.stream().anyMatch(key -> key.recurrenceId.isBlank()))
            return read(managed);
        if (raw.size() != 1) throw invalid();
        return List.of(readReceivedRequest(managed));
    }

    /**
     * Replaces either the whole stored family (when the incoming file has a master) or one
     * occurrence of a stored series, and keeps all other stored events.
     */
    public static String mergeMailImport(String current, String incoming,
            String expectedUid) throws Exception {
        String original = current;
        List<DocumentComponent> oldRaw = originalDocumentComponents(original);
        List<FileEvent> oldEvents = read(original);
        List<DocumentComponent> newRaw = generatedExportComponents(incoming);
        List<FileEvent> newEvents = readMailImport(incoming);
        if (expectedUid == null || expectedUid.isBlank()
                || newRaw.stream().anyMatch(key -> !key.uid.equals(expectedUid)))
            throw invalid();
        boolean series = newRaw.stream().anyMatch(key -> key.recurrenceId.isBlank());
        FileEvent stored = oldEvents.stream()
                .filter(value -> value.event.getUid().equals(expectedUid)
                && value.event.getRecurrenceId().isBlank())
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        for (FileEvent incomingEvent : newEvents) {
            String oldOrganizer = stored.event.getOrganizer();
            String newOrganizer = incomingEvent.event.getOrganizer();
            if (!oldOrganizer.isBlank() && !newOrganizer.isBlank()
                    && !oldOrganizer.equalsIgnoreCase(newOrganizer))
                throw new IllegalArgumentException(
                        "The calendar file belongs to a different organizer.");
        }
        String incomingRecurrenceId = newEvents.get(0).event.getRecurrenceId();
        // A single incoming occurrence needs a recurrence id and a stored master that actually
        // recurs through RRULE or other recurrence properties.
        if (!series && (newEvents.size() != 1 || incomingRecurrenceId.isBlank()
                || stored.event.getRecurrenceRule().isBlank()
                && stored.recurrenceProperties.isBlank()))
            throw invalid();
        List<OriginalExportSelection> keep = new ArrayList<>();
        // oldRaw and oldEvents are both in component order, so index i refers to the same event in
        // each.
        for (int i = 0; i < oldRaw.size(); i++) {
            DocumentComponent old = oldRaw.get(i);
            boolean replaced = old.uid.equals(expectedUid) && (series
                    || oldEvents.get(i).event.getRecurrenceId().equals(incomingRecurrenceId));
            if (!replaced) keep.add(new OriginalExportSelection(old, "", null));
        }
        List<OriginalExportSelection> incomingSelection = newRaw.stream()
                .map(key -> new OriginalExportSelection(key, "", null)).toList();
        RawExport exported = exportOriginalDocuments(List.of(
                new OriginalExportPart("mail-import", original, keep, false),
                new OriginalExportPart("mail-import",
                        CalDavMailFileImporter.withoutServerScheduling(incoming),
                        incomingSelection, true)));
        List<FileEvent> result = read(exported.icalendar);
        // The merged calendar must read back to exactly the kept events plus the incoming ones.
        if (result.size() != keep.size() + incomingSelection.size()) throw invalid();
        return exported.icalendar;
    }

    static String editMaster(String document, CalendarEventPayload request)
            throws Exception {
        List<CalendarInvitation> identities = ICalendarInvitationParser.parseAll(document, true);
        List<CalendarInvitation> existing = identities.stream()
                .filter(value -> value.getUid().equals(request.getUid())
                && value.getRecurrenceId().isBlank()).toList();
        if (existing.size() != 1)
            throw new IllegalArgumentException(
                    "Der ursprüngliche Serienstamm ist nicht eindeutig vorhanden.");
        CalendarEventInfo old = new CalendarEventInfo(existing.get(0));
        // The request must carry exactly the next sequence; anything else means the stored master
        // changed meanwhile.
        if (old.getSequence() + 1L != request.getSequence())
            throw new CalendarEventVersionChangedException(
                    request.getUid(), request.getSequence() - 1L, old.getSequence());
        List<Component> containers = calendarComponents(document);
        String oldZones = containers.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> c.text).collect(Collectors.joining());
        String oldMaster = containers.stream()
                .filter(c -> c.kind.equals("VEVENT")
                    && request.getUid().equals(ICalendarInvitationParser.unescape(propertyValue(
                        topLevelProperty(c.text, "UID"))))
                    && topLevelProperty(c.text, "RECURRENCE-ID") == null)
                .map(c -> c.text).findFirst().orElseThrow(CalendarFileCodec::invalid);
        ComponentEdit edited = editComponentFields(oldZones, oldMaster, old, request,
                false);
        // The document is unfolded so the unfolded master text can be found verbatim, then
        // refolded.
        return fold(new StringBuilder(
                ICalendarInvitationParser.unfold(document).replace(oldMaster, edited.text)));
    }

    record OccurrenceEdit(String calendar, int sequence) {}

    record SelectedOccurrenceEdit(String calendar, CalendarInvitation event) {}

    static SelectedOccurrenceEdit editSelectedOccurrence(String document, CalendarEventPayload edited,
            String recurrenceId) throws Exception {
        if (recurrenceId == null || recurrenceId.isBlank()
                || !edited.getRecurrenceRule().isBlank()) throw invalid();
        List<DocumentComponent> identities =
                originalDocumentComponents(document);
        List<DocumentComponent> matches = selectedOccurrenceIdentities(identities,
                edited.getUid(), recurrenceId, edited.getTimeZoneId());
        String current = document;
        // If the selected occurrence has no own component yet, it is first materialized from the
        // single master and then looked up again.
        if (matches.isEmpty()) {
            // No stored exception yet: materialize one from the master first.
            List<DocumentComponent> masters = identities.stream().filter(
                            key -> key.uid().equals(edited.getUid())
                                    && key.recurrenceId().isEmpty()).toList();
            if (masters.size() != 1) throw invalid();
            current = materializeOriginalOccurrence(document,
                    masters.get(0), recurrenceId, edited.getTimeZoneId());
            matches = selectedOccurrenceIdentities(originalDocumentComponents(current),
                    edited.getUid(), recurrenceId, edited.getTimeZoneId());
        }
        if (matches.size() != 1) throw invalid();
        DocumentComponent identity = matches.get(0);
        String result = editOriginalComponent(current, identity, edited);
        // The edited calendar keeps identities in order, so the index selects the matching VEVENT
        // text.
        int index = originalDocumentComponents(result).indexOf(identity);
        List<Component> components = calendarComponents(result);
        String zones = components.stream()
                .filter(c -> c.kind.equals("VTIMEZONE")).map(Component::text)
                .collect(Collectors.joining());
        String edit = components.stream().filter(c -> c.kind.equals("VEVENT"))
                .toList().get(index).text;
        // The edited occurrence is parsed alone with all zones so it yields exactly one
        // invitation.
        List<CalendarInvitation> invitations = ICalendarInvitationParser.parseAll(HEADER
                + zones + edit + "END:VCALENDAR\r\n", true);
        if (invitations.size() != 1) throw invalid();
        return new SelectedOccurrenceEdit(result, invitations.get(0));
    }

    private static List<DocumentComponent> selectedOccurrenceIdentities(
            List<DocumentComponent> identities, String uid,
            String recurrenceId, String timeZone) {
        List<DocumentComponent> candidates = identities.stream().filter(
                key -> key.uid().equals(uid) && !key.recurrenceId().isEmpty()).toList();
        List<DocumentComponent> exact = candidates.stream().filter(
                key -> key.recurrenceId().equals(recurrenceId)).toList();
        // An exact recurrence id match wins; only without one are ids compared as the same instant
        // across zones.
        return exact.isEmpty() ? candidates.stream().filter(key -> CalendarMailDavService.sameRecurrence(
                key.recurrenceId(), key.timeZone(), recurrenceId, timeZone)).toList()
                : exact;
    }

    public static String editOriginalComponent(String document, DocumentComponent identity,
            CalendarEventPayload edited) throws Exception {
        return editOriginalComponent(document, identity, edited, false);
    }

    private static String editOriginalComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            boolean physicalMove) throws Exception {
        return editOriginalComponent(document, identity, edited, physicalMove, null);
    }

    public static String retargetOriginalMasterDates(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            String expectedMaster, Set<Long> nativeStarts) throws Exception {
        if (!identity.recurrenceId().isEmpty()) throw invalid();
        return editOriginalComponent(document, identity, edited, false,
                new NativeDateOverlay(expectedMaster, Set.copyOf(nativeStarts)));
    }

    private record NativeDateOverlay(String master, Set<Long> children) {}

    private static String editOriginalComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            boolean physicalMove, NativeDateOverlay nativeDateOverlay)
            throws Exception {
        return editOriginalComponent(document, identity, edited, physicalMove,
                nativeDateOverlay, null);
    }

    public static String editOriginalTeamComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            int expectedSequence) throws Exception {
        return editOriginalComponent(document, identity, edited, false, null,
                Integer.valueOf(expectedSequence));
    }

    private static String editOriginalComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            boolean physicalMove, NativeDateOverlay nativeDateOverlay,
            Integer expectedTeamSequence) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(document);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.uid().equals(edited.getUid()))
            throw invalid();
        String raw = document.startsWith("\uFEFF") ? document.substring(1) : document;
        List<Component> components = calendarComponents(raw);
        List<Component> events = components.stream()
                .filter(c -> c.kind.equals("VEVENT")).toList();
        // readCalendarObject returns events in the same order as the identity list, so index
        // selects the old event.
        CalendarEventInfo old = readCalendarObject(components).get(index).event;
        // A team edit must match the expected sequence exactly; other edits bump
        // the sequence by one, or keep it for a local move.
        if (expectedTeamSequence != null
                ? old.getSequence() != expectedTeamSequence
                || edited.getSequence() < expectedTeamSequence
                : old.getSequence() + 1L != edited.getSequence()
                && (!physicalMove || old.getSequence()
                != edited.getSequence()))
            throw new CalendarEventVersionChangedException(
                    edited.getUid(), edited.getSequence() - 1L,
                    old.getSequence());
        String zones = components.stream()
                .filter(c -> c.kind.equals("VTIMEZONE")).map(Component::text)
                .collect(Collectors.joining());
        ComponentEdit change = editComponentFields(zones, events.get(index).text,
                old, edited, true);
        if (nativeDateOverlay != null) {
            change = nativeDateOverlay(events.get(index).text, old, edited,
                    zones, change, nativeDateOverlay);
        }
        String updatedComponent = fold(new StringBuilder(change.text));
        // The replacement is placed at the raw physical offsets of the original, so the bytes
        // around the edited component stay unchanged.
        PhysicalEvent physical = physicalEvents(document).get(index);
        String result = document.substring(0, physical.start) + updatedComponent
                + document.substring(physical.end);
        // Zones referenced by the new text are added after splicing; the final identity check
        // ensures the edit changed no event identity.
        result = addRequiredTimezones(result, updatedComponent, change.zones);
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

}
