/*
 * Parses, checks and rewrites iCalendar text: stored originals of a DAV resource, received
 * invitations and exports. Two views of the same text work together. calendarObjects and
 * calendarComponents yield unfolded Component texts. physicalComponents, physicalEvents and
 * physicalProperties find character ranges in the raw text, so edits such as editOriginalComponent
 * replace only the bytes of the VEVENT they touch. Both views list VEVENTs in document order, and
 * methods use a position found in one view to index the other. Zone defaults come from
 * CalendarParsingContext, and the per-thread ORIGINAL_EDIT_TIME, set through withOriginalEditTime,
 * fixes the timestamps that edits write.
 */
package de.teltedex.caldavmail.protocol;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Minimal parser and serializer for locally managed iCalendar resources.
 *
 * Parses the physical iCalendar file that belongs to one DAV resource.
 *
 * Rewrites stored calendar text (raw iCalendar strings with CRLF lines) in place when an
 * invitation arrives, a participation changes or an event is moved. Every public edit compares the
 * component identities of the result with the expected list and throws rather than return a
 * document whose set of events changed unexpectedly.
 */
public final class CalendarFileCodec {

    /**
     * Chooses one VEVENT for exportOriginalGroup. A non-empty standaloneUid exports it under that
     * UID, with UID, RECURRENCE-ID and the recurrence properties removed. A non-null cancellation
     * rewrites it through cancellationFields. An empty UID with a null cancellation copies the
     * physical text unchanged.
     */
    public record OriginalExportSelection(DocumentComponent component, String standaloneUid, Cancellation cancellation) {}

    /**
     * Parts join one exported calendar when they share documentId and interpretation zone, or when
     * they select the same UID in that zone. generated picks strict per-event reading over reading
     * a stored original, and only non-generated parts act as template and metadata signature.
     */
    public record OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected,
            boolean generated, String interpretationTimeZone) {
        /**
         * An empty interpretationTimeZone makes exportOriginalDocuments use the
         * CalendarParsingContext zone that is current when it runs.
         */
        public OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected,
                boolean generated) {
            this(documentId, text, selected, generated, "");
        }
    }

    /**
     * Character offsets into the raw text. start is where the BEGIN:VEVENT line begins and end is
     * just past the line break after END:VEVENT, so substring(start, end) is the whole physical
     * component with its original folding.
     */
    private record PhysicalEvent(int start, int end) {}

    /**
     * Same span as PhysicalEvent, for any component directly inside VCALENDAR. kind is the
     * upper-cased name from its BEGIN line, such as VEVENT, VTIMEZONE or VALARM when the scan
     * starts inside a VEVENT.
     */
    private record PhysicalComponent(String kind, int start, int end) {}

    /**
     * Result of editing one VEVENT: the unfolded component text, plus VTIMEZONE definitions keyed
     * by TZID that addRequiredTimezones may insert when the edited lines refer to them.
     */
    private record ComponentEdit(String text, Map<String, String> zones) {}

    /**
     * Calendar prefix that wraps a single component so the parsers see a complete VCALENDAR with
     * VERSION:2.0. Several methods spell out the same literal inline.
     */
    private static final String HEADER = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n";
    /**
     * Writes an instant in UTC as eight date digits, T, six time digits and a trailing Z. Seconds
     * are the smallest unit, so milliseconds are lost.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Writes a local date-time with no zone suffix, used next to a TZID parameter or for floating
     * values.
     */
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
    /**
     * Per-thread fixed edit time. originalEditNow reads it, and editComponentFields forces DTSTAMP
     * to it only while it is set.
     */
    private static final ThreadLocal<Instant> ORIGINAL_EDIT_TIME = new ThreadLocal<>();

    private CalendarFileCodec() {}

    /** Runs the operation with a fixed edit time; only whole seconds up to the end of year 9999 are accepted. */
    public static <T> T withOriginalEditTime(long epochMillis, CalendarOperation<T> operation) throws Exception {
        // Examples: 1500 fails because 1500 % 1000 is 500, and 0 and negative values fail the
        // first test. A rejected value throws before the operation runs.
        if (epochMillis > 0L && epochMillis <= 253402300799000L && epochMillis % 1000L == 0L) {
            // The previous value is saved so calls can nest. After an inner call returns or
            // throws, the outer fixed time comes back, and the slot is cleared when there was none
            // before.
            Instant previous = ORIGINAL_EDIT_TIME.get();
            ORIGINAL_EDIT_TIME.set(Instant.ofEpochMilli(epochMillis));
            try {
                return operation.run();
            } finally {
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
     * Supplies cancellation stamps and new DTSTAMP values. Without withOriginalEditTime it is the
     * current clock.
     */
    static Instant originalEditNow() {
        Instant fixed = ORIGINAL_EDIT_TIME.get();
        return fixed == null ? Instant.now() : fixed;
    }

    @FunctionalInterface
    public interface CalendarOperation<T> { T run() throws Exception; }

    /**
     * The zone name is resolved first, and a null or blank name throws. The operation then runs
     * with CalendarParsingContext set, so overloads without a zone argument, such as read(String)
     * and containerComponents, use this zone.
     */
    public static <T> T withTimeZoneContext(String timeZone, CalendarOperation<T> operation) throws Exception {
        return CalendarParsingContext.with(requireDefaultTimeZone(timeZone), operation);
    }

    /**
     * Returns the id of the resolved zone. A name that ZoneId.of rejects is passed to
     * CalendarTimeZones.resolve instead.
     */
    public static String normalizeTimeZoneContext(String timeZone) {
        return requireDefaultTimeZone(timeZone).getId();
    }

    /**
     * Returns the single UID shared by the VEVENTs. A master and its overrides pass, because equal
     * UIDs collapse in the set.
     */
    public static String requestUidForContext(String document) {
        String text = document.startsWith("\uFEFF") ? document.substring(1) : document;
        Set<String> result = new HashSet<>();
        for (Component component : calendarComponents(text)) {
            if (!component.kind.equals("VEVENT")) continue;
            // Each VEVENT must carry exactly one top-level UID line. None or two throw before the
            // value is read.
            if (eventFields(component.text).getOrDefault("UID", List.of()).size() != 1)
                throw invalid();
            String property = topLevelProperty(component.text, "UID").trim();
            // The value is unescaped, so an escaped comma or semicolon counts as the same UID as
            // its plain text.
            String uid = ICalendarInvitationParser.unescape(propertyValue(property));
            if (uid.isBlank())
                throw invalid();
            result.add(uid);
        }
        // A document with no VEVENT leaves the set empty and throws, just as two different UIDs
        // do.
        if (result.size() != 1)
            throw invalid();
        return result.iterator().next();
    }

    /**
     * recurrenceProperties holds the raw RDATE and EXDATE lines of the component, each ending with
     * CRLF. recurrenceZone is the TZID parameter of RECURRENCE-ID, or empty.
     */
    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}
    /**
     * kind is upper-cased. text is the unfolded component from its BEGIN line to its END line with
     * CRLF endings, nested components included.
     */
    private record Component(String kind, String text) {}

    /**
     * sequence and stamp become the cancel marker value sequence/stamp, and comment becomes the
     * owned COMMENT line that cancellationFields writes.
     */
    public record Cancellation(int sequence, String stamp, String comment) {}

    public record ExportEvent(CalendarEventPayload event, String recurrenceProperties, String recurrenceId,
            Cancellation cancellation) {}

    /**
     * eventCount is the number of VEVENTs written. Callers compare it with the count they expect.
     */
    public record RawExport(String icalendar, int eventCount) {}

    /**
     * Identity of one VEVENT as found by containerComponents: the unescaped UID, the raw
     * RECURRENCE-ID value, its VALUE type and its TZID; the last three are empty for a master. The
     * raw value is not normalized, so one instant written with and without a TZID gives two
     * different identities.
     */
    public record DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) {}

    /**
     * address is the organizer as parsed. property is the raw top-level ORGANIZER line, or null
     * when topLevelProperty found none.
     */
    private record StoredOrganizer(String address, String property) {}

    /**
     * One calendar built by exportResources. Zones and events are written in insertion order
     * between HEADER and END:VCALENDAR.
     */
    private record ExportCalendar(Map<String, String> timezones, List<String> events) {
        void appendTo(StringBuilder result) {
            result.append(HEADER);
            timezones.values().forEach(result::append);
            events.forEach(result::append);
            result.append("END:VCALENDAR\r\n");
        }
    }

    /**
     * Like originalContainerComponents, but a document without any VEVENT throws instead of
     * returning an empty list.
     */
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

    /**
     * A stored original is read as one calendar object, so overrides need a recurring master in
     * the same text. A calendar holding only VTIMEZONE components returns an empty list.
     */
    public static List<DocumentComponent> originalContainerComponents(String input) throws Exception {
        return containerComponents(input, false);
    }

    public static List<DocumentComponent> originalContainerComponents(String input, String defaultTimeZone)
            throws Exception {
        return containerComponents(input, false, requireDefaultTimeZone(defaultTimeZone));
    }

    /**
     * Generated exports are read event by event, so an override whose master is not in the same
     * text is accepted here.
     */
    public static List<DocumentComponent> generatedExportComponents(String input) throws Exception {
        return containerComponents(input, true);
    }

    private static List<DocumentComponent> containerComponents(String input, boolean strictExport) throws Exception {
        return containerComponents(input, strictExport, CalendarParsingContext.zone());
    }

    /**
     * Checks the document and lists the identity of each VEVENT in document order. For the same
     * text, that index also addresses physicalEvents, readCalendarObject and the VEVENT entries of
     * calendarComponents.
     */
    private static List<DocumentComponent> containerComponents(
            String input, boolean strictExport, ZoneId defaultTimeZone) throws Exception {
        // A leading byte order mark is removed only for parsing. Callers that splice raw offsets
        // keep it, because physicalComponents ignores it only when reading names.
        String text = input.startsWith("\uFEFF") ? input.substring(1) : input;
        List<Component> components = calendarComponents(text);
        // Throws when two VTIMEZONE components share a TZID, even in strict mode.
        Map<String, String> timezones = fixedTimezoneOffsets(components);
        if (strictExport) {
            // Generated exports are validated event by event; stored originals as one calendar object.
            for (Component component : components)
                if (component.kind.equals("VEVENT"))
                    readEvent(component.text, timezones, defaultTimeZone);
        } else if (components.stream().anyMatch(c -> c.kind.equals("VEVENT"))) {
            // readCalendarObject also checks that each override has a master of its UID with an
            // RRULE or RDATE/EXDATE lines and the same all-day type.
            readCalendarObject(components, defaultTimeZone);
        }
        // result keeps document order. unique rejects two VEVENTs with the same identity, such as
        // two masters of one UID or two overrides with the same raw id and zone.
        List<DocumentComponent> result = new ArrayList<>();
        Set<DocumentComponent> unique = new HashSet<>();
        for (Component component : components) {
            if (!component.kind.equals("VEVENT")) continue;
            Map<String, List<String>> fields = eventFields(component.text);
            // Each VEVENT may have exactly one UID and at most one RECURRENCE-ID. More would make
            // its identity ambiguous.
            if (fields.getOrDefault("UID", List.of()).size() != 1
                    || fields.getOrDefault("RECURRENCE-ID", List.of()).size() > 1)
                throw invalid();
            // The UID is unescaped here, while the RECURRENCE-ID value below stays raw.
            String uid = ICalendarInvitationParser.unescape(propertyValue(topLevelProperty(component.text, "UID")));
            String raw = topLevelProperty(component.text, "RECURRENCE-ID");
            if (uid.isBlank()) throw invalid();
            String id = propertyValue(raw);
            String type = "";
            String timezone = "";
            // Only overrides carry a RECURRENCE-ID. A missing VALUE parameter means DATE-TIME, and
            // the type is upper-cased so later equality checks ignore case.
            if (raw != null) {
                String head = raw.substring(0, ICalendarInvitationParser.valueSeparator(raw));
                type = ICalendarInvitationParser.parameter(head, "VALUE");
                if (type.isBlank()) type = "DATE-TIME";
                type = type.toUpperCase(Locale.ROOT);
                timezone = ICalendarInvitationParser.parameter(head, "TZID");
                if (id.isBlank())
                    throw invalid();
                // A DATE value must be exactly eight digits without a TZID. A DATE-TIME must be
                // eight digits, T and six digits with an optional Z, and a Z value may not also
                // name a TZID. Any other VALUE throws.
                if (type.equals("DATE")) {
                    if (!id.matches("[0-9]{8}") || !timezone.isBlank())
                        throw invalid();
                } else if (type.equals("DATE-TIME")) {
                    if (!id.matches("[0-9]{8}T[0-9]{6}Z?")
                            || id.endsWith("Z") && !timezone.isBlank())
                        throw invalid();
                } else {
                    throw invalid();
                }
            }
            DocumentComponent key = new DocumentComponent(uid, id, type, timezone);
            if (!unique.add(key)) throw invalid();
            result.add(key);
        }
        // The copy is immutable, so callers can compare lists with equals but cannot change them.
        return List.copyOf(result);
    }

    /**
     * Copies a whole recurring family under newUid, changing nothing but the UID lines.
     */
    public static String copyOriginalFamily(String original, String newUid)
            throws Exception {
        // forCalDavResource first drops METHOD lines and components other than VEVENT and
        // VTIMEZONE, and requires one shared UID.
        String exact = forCalDavResource(original);
        List<DocumentComponent> source = originalDocumentComponents(exact);
        // newUid must be non-blank, at most 200 characters, different from the current UID and
        // free of control characters. The family must have exactly one master, so a document
        // holding only overrides throws.
        if (newUid == null || newUid.isBlank() || newUid.length() > 200
                || newUid.equals(source.get(0).uid())
                || newUid.chars().anyMatch(c -> c < 32 || c == 127)
                || source.stream().filter(c -> c.recurrenceId().isEmpty())
                .count() != 1) throw invalid();
        StringBuilder result = new StringBuilder();
        int offset = 0;
        // Text outside VEVENTs, including the VTIMEZONEs, is copied as it is. In each VEVENT, the
        // single top-level UID line gets the new value and keeps its parameters and line break.
        for (PhysicalEvent event : physicalEvents(exact)) {
            result.append(exact, offset, event.start);
            result.append(replaceComponentProperty(exact.substring(event.start,
                    event.end), "UID", originalExportText(newUid), false));
            offset = event.end;
        }
        result.append(exact, offset, exact.length());
        // The copy must list the same identities, in the same order, with only the UID changed.
        List<DocumentComponent> expected = source.stream()
                .map(c -> new DocumentComponent(newUid, c.recurrenceId(),
                        c.valueType(), c.timeZone())).toList();
        String copy = result.toString();
        if (!originalDocumentComponents(copy).equals(expected)) throw invalid();
        return copy;
    }

    /**
     * Produces the text stored for a CalDAV resource from an original calendar. Texts whose events
     * carry more than one UID are rejected.
     */
    public static String forCalDavResource(String original) throws Exception {
        List<DocumentComponent> raw = originalContainerComponents(original);
        if (raw.isEmpty() || raw.stream().map(DocumentComponent::uid)
                .distinct().count() != 1) throw invalid();
        List<PhysicalComponent> physical = physicalComponents(original);
        String text = original.startsWith("\uFEFF") ? original.substring(1)
                : original;
        List<Component> parsed = calendarComponents(text);
        // The raw scan and the parser must report the same sequence of component kinds. Otherwise
        // raw offsets could point at other components than the parsed identities.
        if (!physical.stream().map(PhysicalComponent::kind).toList()
                .equals(parsed.stream().map(c -> c.kind).toList()))
            throw invalid();
        // METHOD lines between components are dropped, VEVENT and VTIMEZONE
        // components are copied unchanged and all other components are left out.
        StringBuilder result = new StringBuilder();
        int offset = 0;
        for (PhysicalComponent component : physical) {
            // Only the stretches between components pass through withoutCalendarMethod.
            // Calendar-level property lines are filtered, while the bytes of kept components stay
            // untouched.
            result.append(withoutCalendarMethod(
                    original.substring(offset, component.start)));
            if (component.kind.equals("VEVENT")
                    || component.kind.equals("VTIMEZONE"))
                result.append(original, component.start, component.end);
            offset = component.end;
        }
        result.append(withoutCalendarMethod(original.substring(offset)));
        String document = result.toString();
        // Dropping components must not change any VEVENT identity or their order.
        if (!originalContainerComponents(document).equals(raw)) throw invalid();
        // Checks again that no component other than VEVENT and VTIMEZONE remains in the result.
        if (calendarComponents(document.startsWith("\uFEFF")
                ? document.substring(1) : document).stream().anyMatch(
                c -> !c.kind.equals("VEVENT") && !c.kind.equals("VTIMEZONE")))
            throw invalid();
        return document;
    }

    /**
     * Removes METHOD properties from raw text and keeps every other line with its original line
     * breaks and folding.
     */
    private static String withoutCalendarMethod(String data) {
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < data.length();) {
            int start = offset;
            // logical collects the unfolded line only so its name can be read. The physical range
            // from start to offset is what gets copied.
            StringBuilder logical = new StringBuilder();
            boolean fold = false;
            do {
                int end = offset;
                while (end < data.length()
                        && data.charAt(end) != '\r' && data.charAt(end) != '\n')
                    end++;
                // On a continuation line, the single leading space or tab is skipped, as unfolding
                // requires.
                logical.append(data, fold ? offset + 1 : offset, end);
                offset = end;
                // Consumes one line break of any style: CR, LF or CRLF. A lone CR not followed by
                // LF still ends the line.
                if (offset < data.length()
                        && data.charAt(offset++) == '\r' && offset < data.length()
                        && data.charAt(offset) == '\n') offset++;
                // The next physical line belongs to the same property when it starts with a space
                // or a tab.
                fold = offset < data.length()
                        && (data.charAt(offset) == ' ' || data.charAt(offset) == '\t');
            } while (fold);
            // The name ends at the first semicolon or colon. For example, method;X=1:REQUEST is
            // dropped, because the comparison ignores case.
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
        // Files larger than 33,554,432 UTF-8 bytes are rejected before any parsing.
        if (document.getBytes(StandardCharsets.UTF_8).length > 33_554_432)
            throw invalid();
        // Every calendar object in the file is checked, not just the first. A blank METHOD passes,
        // and so does PUBLISH in any case.
        if (ICalendarInvitationParser.parseAll(document, true).stream().anyMatch(value ->
                !value.getMethod().isBlank()
                && !value.getMethod().equalsIgnoreCase("PUBLISH")))
            throw invalid();
        // Strict per-event checks. The file needs at least one VEVENT, and all of them must share
        // one UID.
        List<DocumentComponent> raw = generatedExportComponents(document);
        if (raw.isEmpty() || raw.stream()
                .map(DocumentComponent::uid).distinct().count() != 1)
            throw invalid();
        // Everything after this point reads the result of
        // CalDavMailFileImporter.withoutServerScheduling, not the text as received.
        String managed = CalDavMailFileImporter.withoutServerScheduling(document);
        // A file with a master is read as a whole family; otherwise it must hold a single occurrence.
        if (raw.stream().anyMatch(key -> key.recurrenceId.isBlank()))
            return read(managed);
        // Without a master, the file must hold exactly one override. readReceivedRequest then
        // checks it and normalizes its recurrence id to a date or a UTC time.
        if (raw.size() != 1) throw invalid();
        return List.of(readReceivedRequest(managed));
    }

    /**
     * Merges a calendar file from mail into the stored original for expectedUid and returns the
     * new text.
     */
    public static String mergeMailImport(String current, String incoming,
            String expectedUid) throws Exception {
        String original = current;
        // oldRaw and oldEvents both list the VEVENTs of one calendar object in document order, so
        // index i names the same component in both.
        List<DocumentComponent> oldRaw = originalDocumentComponents(original);
        List<FileEvent> oldEvents = read(original);
        List<DocumentComponent> newRaw = generatedExportComponents(incoming);
        List<FileEvent> newEvents = readMailImport(incoming);
        // Every incoming component must carry expectedUid, on top of the single-UID rule in
        // readMailImport.
        if (expectedUid == null || expectedUid.isBlank()
                || newRaw.stream().anyMatch(key -> !key.uid.equals(expectedUid)))
            throw invalid();
        boolean series = newRaw.stream().anyMatch(key -> key.recurrenceId.isBlank());
        // The stored original must hold a master for expectedUid. An original made only of
        // overrides throws.
        FileEvent stored = oldEvents.stream()
                .filter(value -> value.event.getUid().equals(expectedUid)
                && value.event.getRecurrenceId().isBlank())
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        // Each incoming event is compared with the stored master's organizer, ignoring case. A
        // blank organizer on either side passes.
        for (FileEvent incomingEvent : newEvents) {
            String oldOrganizer = stored.event.getOrganizer();
            String newOrganizer = incomingEvent.event.getOrganizer();
            if (!oldOrganizer.isBlank() && !newOrganizer.isBlank()
                    && !oldOrganizer.equalsIgnoreCase(newOrganizer))
                throw new IllegalArgumentException(
                        "The calendar file belongs to a different organizer.");
        }
        // For a single-occurrence import, exactly one override must arrive, and the stored master
        // must recur by RRULE or by RDATE/EXDATE lines.
        String incomingRecurrenceId = newEvents.get(0).event.getRecurrenceId();
        if (!series && (newEvents.size() != 1 || incomingRecurrenceId.isBlank()
                || stored.event.getRecurrenceRule().isBlank()
                && stored.recurrenceProperties.isBlank()))
            throw invalid();
        List<OriginalExportSelection> keep = new ArrayList<>();
        // A stored component is kept unless it is replaced. A series import replaces every
        // component of the UID. An occurrence import replaces only the override with the same
        // normalized recurrence id.
        for (int i = 0; i < oldRaw.size(); i++) {
            DocumentComponent old = oldRaw.get(i);
            boolean replaced = old.uid.equals(expectedUid) && (series
                    || oldEvents.get(i).event.getRecurrenceId().equals(incomingRecurrenceId));
            if (!replaced) keep.add(new OriginalExportSelection(old, "", null));
        }
        List<OriginalExportSelection> incomingSelection = newRaw.stream()
                .map(key -> new OriginalExportSelection(key, "", null)).toList();
        // Both parts share one documentId, so exportOriginalDocuments puts them in one calendar.
        // The stored part is non-generated and becomes the template, whose text, metadata and
        // VTIMEZONEs are kept.
        RawExport exported = exportOriginalDocuments(List.of(
                new OriginalExportPart("mail-import", original, keep, false),
                new OriginalExportPart("mail-import",
                        CalDavMailFileImporter.withoutServerScheduling(incoming),
                        incomingSelection, true)));
        // Reading back must give exactly the kept components plus the incoming ones. A duplicate
        // or a lost component throws.
        List<FileEvent> result = read(exported.icalendar);
        if (result.size() != keep.size() + incomingSelection.size()) throw invalid();
        return exported.icalendar;
    }

    /**
     * Rewrites the series master of request.getUid() with the fields that changed in the payload.
     */
    static String editMaster(String document, CalendarEventPayload request)
            throws Exception {
        // parseAll with true reads every event, and exactly one of them must be the master of the
        // requested UID.
        List<CalendarInvitation> identities = ICalendarInvitationParser.parseAll(document, true);
        List<CalendarInvitation> existing = identities.stream()
                .filter(value -> value.getUid().equals(request.getUid())
                && value.getRecurrenceId().isBlank()).toList();
        if (existing.size() != 1)
            throw new IllegalArgumentException(
                    "Der ursprüngliche Serienstamm ist nicht eindeutig vorhanden.");
        CalendarEventInfo old = new CalendarEventInfo(existing.get(0));
        // The request must carry the stored sequence plus one. For example, stored 3 accepts only
        // 4, and 5 raises the version exception with 4 as the given value and 3 as the stored one.
        if (old.getSequence() + 1L != request.getSequence())
            throw new CalendarEventVersionChangedException(
                    request.getUid(), request.getSequence() - 1L, old.getSequence());
        List<Component> containers = calendarComponents(document);
        String oldZones = containers.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> c.text).collect(Collectors.joining());
        // Finds the master among parsed components: a VEVENT whose unescaped UID matches and that
        // has no RECURRENCE-ID.
        String oldMaster = containers.stream()
                .filter(c -> c.kind.equals("VEVENT")
                    && request.getUid().equals(ICalendarInvitationParser.unescape(propertyValue(
                        topLevelProperty(c.text, "UID"))))
                    && topLevelProperty(c.text, "RECURRENCE-ID") == null)
                .map(c -> c.text).findFirst().orElseThrow(CalendarFileCodec::invalid);
        // updatesInvitation is false here, so DTSTART and DTEND are not rebuilt from the original
        // date lines used as templates.
        ComponentEdit edited = editComponentFields(oldZones, oldMaster, old, request,
                false);
        // The master is swapped by string replacement in the unfolded document, and the whole
        // document is folded again, so the other components also get the new line layout.
        return fold(new StringBuilder(
                ICalendarInvitationParser.unfold(document).replace(oldMaster, edited.text)));
    }

    /**
     * Result of editOccurrence: the folded calendar and the sequence written to the changed
     * component.
     */
    record OccurrenceEdit(String calendar, int sequence) {}

    /**
     * Result of editSelectedOccurrence: the new document and the edited override parsed on its
     * own.
     */
    record SelectedOccurrenceEdit(String calendar, CalendarInvitation event) {}

    /**
     * Edits one occurrence of a series as an override. When no override is stored yet, one is
     * first created from the master.
     */
    static SelectedOccurrenceEdit editSelectedOccurrence(String document, CalendarEventPayload edited,
            String recurrenceId) throws Exception {
        // An occurrence edit must name a recurrence id and may not carry an RRULE of its own.
        if (recurrenceId == null || recurrenceId.isBlank()
                || !edited.getRecurrenceRule().isBlank()) throw invalid();
        List<DocumentComponent> identities =
                originalDocumentComponents(document);
        List<DocumentComponent> matches = selectedOccurrenceIdentities(identities,
                edited.getUid(), recurrenceId, edited.getTimeZoneId());
        String current = document;
        // When the lookup finds nothing, the UID needs exactly one master to materialize from, and
        // the search is repeated on the new text with the same id and zone.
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
        // Zero or several matching overrides throw, so the edit targets exactly one component.
        if (matches.size() != 1) throw invalid();
        DocumentComponent identity = matches.get(0);
        String result = editOriginalComponent(current, identity, edited);
        // editOriginalComponent keeps the identity list unchanged, so the identity still names a
        // position in the result.
        int index = originalDocumentComponents(result).indexOf(identity);
        List<Component> components = calendarComponents(result);
        String zones = components.stream()
                .filter(c -> c.kind.equals("VTIMEZONE")).map(Component::text)
                .collect(Collectors.joining());
        String edit = components.stream().filter(c -> c.kind.equals("VEVENT"))
                .toList().get(index).text;
        // The edited override is parsed together with all VTIMEZONEs of the document so its TZIDs
        // resolve. It must yield exactly one invitation.
        List<CalendarInvitation> invitations = ICalendarInvitationParser.parseAll(HEADER
                + zones + edit + "END:VCALENDAR\r\n", true);
        if (invitations.size() != 1) throw invalid();
        return new SelectedOccurrenceEdit(result, invitations.get(0));
    }

    /**
     * Overrides of uid whose raw recurrence id equals recurrenceId win. Only when none does is
     * CalendarMailDavService.sameRecurrence used to compare value-and-zone pairs, for example a
     * stored local time with TZID against a requested UTC value.
     */
    private static List<DocumentComponent> selectedOccurrenceIdentities(
            List<DocumentComponent> identities, String uid,
            String recurrenceId, String timeZone) {
        List<DocumentComponent> candidates = identities.stream().filter(
                key -> key.uid().equals(uid) && !key.recurrenceId().isEmpty()).toList();
        List<DocumentComponent> exact = candidates.stream().filter(
                key -> key.recurrenceId().equals(recurrenceId)).toList();
        return exact.isEmpty() ? candidates.stream().filter(key -> CalendarMailDavService.sameRecurrence(
                key.recurrenceId(), key.timeZone(), recurrenceId, timeZone)).toList()
                : exact;
    }

    /**
     * Public edit with no move and no overlay, so the payload sequence must be the stored one plus
     * one.
     */
    public static String editOriginalComponent(String document, DocumentComponent identity,
            CalendarEventPayload edited) throws Exception {
        return editOriginalComponent(document, identity, edited, false);
    }

    /**
     * physicalMove also lets the payload keep the stored sequence unchanged.
     */
    private static String editOriginalComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            boolean physicalMove) throws Exception {
        return editOriginalComponent(document, identity, edited, physicalMove, null);
    }

    /**
     * Edits a master so its dates follow a given native master text. Only masters are accepted,
     * and nativeStarts is copied so later changes by the caller cannot reach the overlay.
     */
    public static String retargetOriginalMasterDates(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            String expectedMaster, Set<Long> nativeStarts) throws Exception {
        if (!identity.recurrenceId().isEmpty()) throw invalid();
        return editOriginalComponent(document, identity, edited, false,
                new NativeDateOverlay(expectedMaster, Set.copyOf(nativeStarts)));
    }

    /**
     * master is a whole calendar text holding one master VEVENT. children are start instants in
     * epoch milliseconds whose RDATE periods keep their PERIOD form.
     */
    private record NativeDateOverlay(String master, Set<Long> children) {}

    private static String editOriginalComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            boolean physicalMove, NativeDateOverlay nativeDateOverlay)
            throws Exception {
        return editOriginalComponent(document, identity, edited, physicalMove,
                nativeDateOverlay, null);
    }

    /**
     * Team edit: the stored sequence must equal expectedSequence exactly, and the payload may keep
     * that sequence or raise it.
     */
    public static String editOriginalTeamComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            int expectedSequence) throws Exception {
        return editOriginalComponent(document, identity, edited, false, null,
                Integer.valueOf(expectedSequence));
    }

    /**
     * Core edit of one stored VEVENT. It checks identity and sequence, renders the changed fields,
     * splices the folded result into the physical span and adds VTIMEZONEs the new lines need.
     */
    private static String editOriginalComponent(String document,
            DocumentComponent identity, CalendarEventPayload edited,
            boolean physicalMove, NativeDateOverlay nativeDateOverlay,
            Integer expectedTeamSequence) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(document);
        int index = identities.indexOf(identity);
        // The identity must exist and its UID must be the payload's, so a payload cannot be
        // written onto another component.
        if (index < 0 || !identity.uid().equals(edited.getUid()))
            throw invalid();
        // The BOM is removed only for parsing. The raw document keeps it, because physicalEvents
        // offsets count it.
        String raw = document.startsWith("\uFEFF") ? document.substring(1) : document;
        List<Component> components = calendarComponents(raw);
        List<Component> events = components.stream()
                .filter(c -> c.kind.equals("VEVENT")).toList();
        // readCalendarObject lists VEVENTs in the same order as the identities, so index picks the
        // same component. Sequence examples for the check below: stored 3 accepts 4; 3 is accepted
        // only for a physical move; a team edit expecting 3 needs 3 stored and accepts 3 or more.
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
        // All VTIMEZONE texts of the document, used to resolve original TZIDs and fixed offsets
        // during the field edit.
        String zones = components.stream()
                .filter(c -> c.kind.equals("VTIMEZONE")).map(Component::text)
                .collect(Collectors.joining());
        ComponentEdit change = editComponentFields(zones, events.get(index).text,
                old, edited, true);
        // With an overlay, RDATE, EXDATE and possibly the end line are taken over from the native
        // master after the regular field edit.
        if (nativeDateOverlay != null) {
            change = nativeDateOverlay(events.get(index).text, old, edited,
                    zones, change, nativeDateOverlay);
        }
        // Only the changed component is folded. The rest of the document keeps its bytes and
        // folding.
        String updatedComponent = fold(new StringBuilder(change.text));
        // Offsets come from the raw document including any BOM, so the splice lands exactly on the
        // original component.
        PhysicalEvent physical = physicalEvents(document).get(index);
        String result = document.substring(0, physical.start) + updatedComponent
                + document.substring(physical.end);
        // Definitions generated for new TZIDs are inserted when the updated component refers to
        // them and the document lacks them.
        result = addRequiredTimezones(result, updatedComponent, change.zones);
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    /**
     * Rewrites the RDATE and EXDATE lines of an edited master so its date set equals the native
     * master's. It also replaces the end line when the projected end zones differ.
     */
    private static ComponentEdit nativeDateOverlay(
            String original,
            CalendarEventInfo old,
            CalendarEventPayload edited,
            String originalZones,
            ComponentEdit edit,
            NativeDateOverlay overlay
    ) throws Exception {
        List<Component> nativeParts = calendarComponents(overlay.master);
        List<FileEvent> nativeEvents = readCalendarObject(nativeParts);
        // The native text must contain exactly one event, and it must be the master of the same
        // UID.
        if (nativeEvents.size() != 1
                || !nativeEvents.get(0).event.getUid().equals(edited.getUid())
                || !nativeEvents.get(0).event.getRecurrenceId().isEmpty()) {
            throw invalid();
        }
        CalendarEventInfo target = nativeEvents.get(0).event;
        // The native master must already agree with the payload on all-day flag, start, end and
        // rule. The overlay carries over only dates, never a different event.
        if (target.isAllDay() != edited.isAllDay()
                || target.getStartEpochMillis() != edited.getStartEpochMillis()
                || target.getEndEpochMillis() != edited.getEndEpochMillis()
                || !target.getRecurrenceRule().equals(edited.getRecurrenceRule())) {
            throw invalid();
        }
        // Old tokens are read in the stored event zone, and wanted dates in the native master's
        // zone.
        ZoneId oldZone = CalendarTimeZones.resolve(old.getTimeZoneId());
        ZoneId targetZone = CalendarTimeZones.resolve(target.getTimeZoneId());
        String nativeSet = masterExpansionSource(nativeParts, 0);
        // EXDATE starts of the native master. For all-day events the keys go through
        // CalendarDates.dayInUtc so they compare with the day keys used elsewhere.
        Map<Long, Long> exclusions = nativeDateKeys(nativeSet, "EXDATE", target.isAllDay(), targetZone);
        // All existing RDATE and EXDATE lines are removed and replaced by rebuilt ones, which
        // reuse old headers and tokens where they can.
        String updated = withoutEventProperties(edit.text, Set.of("RDATE", "EXDATE"));
        // Both calls get the EXDATE keys as the excluded set, which decides whether an RDATE
        // period keeps its PERIOD form.
        String properties =
                nativeDateProperties("RDATE", original, originalZones, old, oldZone, target, targetZone,
                        nativeDateKeys(nativeSet, "RDATE", target.isAllDay(), targetZone), exclusions.keySet(), overlay.children)
                + nativeDateProperties("EXDATE", original, originalZones, old, oldZone, target, targetZone,
                        exclusions, exclusions.keySet(), overlay.children);
        updated = appendEventProperties(updated, properties);

        // Zones generated by the field edit win. Native VTIMEZONEs are added only for ids not yet
        // present.
        LinkedHashMap<String, String> generated = new LinkedHashMap<>(edit.zones);
        for (Component zone : nativeParts) {
            if (zone.kind.equals("VTIMEZONE")) {
                generated.putIfAbsent(timezoneId(zone.text), zone.text);
            }
        }
        // suppliedZones joins the original definitions with generated ones whose ids are new. It
        // only feeds the provisional projection and is not returned.
        String suppliedZones = originalZones;
        HashSet<String> supplied = new HashSet<>();
        for (Component zone : calendarComponents(
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                        + originalZones + "END:VCALENDAR\r\n")) {
            if (zone.kind.equals("VTIMEZONE")) {
                supplied.add(timezoneId(zone.text));
            }
        }
        for (Map.Entry<String, String> zone : generated.entrySet()) {
            if (supplied.add(zone.getKey())) {
                suppliedZones += zone.getValue();
            }
        }
        // When the projected end zones differ, take DTEND over from the native master.
        AndroidCalendarProjection.Event provisional = AndroidCalendarProjection.project(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                                + suppliedZones + updated + "END:VCALENDAR\r\n",
                        CalendarParsingContext.zone().getId(), Set.of()
                ).events().stream().filter(event -> event.originalStart() == null).findFirst()
                .orElseThrow(CalendarFileCodec::invalid);
        // Both the provisional master and the native text are projected with the context zone.
        // From each, the row without originalStart, the series head, is taken so their end
        // timezones can be compared.
        AndroidCalendarProjection.Event nativeHead = AndroidCalendarProjection.project(overlay.master,
                        CalendarParsingContext.zone().getId(), Set.of()).events().stream()
                .filter(event -> event.originalStart() == null).findFirst()
                .orElseThrow(CalendarFileCodec::invalid);
        // When the end timezones differ, DTEND or DURATION is replaced by the native DTEND value.
        // The old end line keeps its other parameters, while TZID and VALUE come from the native
        // line.
        if (!AndroidCalendarOriginalComposer.sameNativeZone(provisional.values().get("eventEndTimezone"),
                nativeHead.values().get("eventEndTimezone"))) {
            String nativeText = nativeParts.stream().filter(component -> component.kind.equals("VEVENT"))
                    .findFirst().orElseThrow(CalendarFileCodec::invalid).text;
            String end = topLevelProperty(nativeText, "DTEND");
            // The native master must have a DTEND, since a DURATION alone cannot supply an end
            // timezone.
            if (end == null) {
                throw invalid();
            }
            String template = topLevelProperty(updated, "DTEND");
            // Without an old DTEND the DURATION line gives the parameters. With neither line,
            // mergePropertyParameters returns the native line as it is.
            if (template == null) {
                template = topLevelProperty(updated, "DURATION");
            }
            updated = appendEventProperties(withoutEventProperties(updated, Set.of("DTEND", "DURATION")),
                    mergePropertyParameters(template, end, Set.of("TZID", "VALUE")) + "\r\n");
        }
        // Only the generated zones are returned. addRequiredTimezones later decides which of them
        // are really inserted.
        return new ComponentEdit(updated, generated);
    }

    /**
     * Collects the RDATE or EXDATE dates of text as start-to-end pairs in the order
     * recurrenceDates returns them. For all-day events each start is replaced by its
     * CalendarDates.dayInUtc value.
     */
    private static Map<Long, Long> nativeDateKeys(
            String text,
            String name,
            boolean allDay,
            ZoneId zone
    ) {
        LinkedHashMap<Long, Long> result = new LinkedHashMap<>();
        CalDavEventReader.recurrenceDates(text, name, zone, true)
                .forEach((start, end) -> result.put(allDay
                        ? CalendarDates.dayInUtc(start, zone.getId()) : start, end));
        return result;
    }

    /**
     * Builds the lines of one date property so they list exactly the wanted starts. Where the form
     * can stay, the original header and token text are reused.
     */
    private static String nativeDateProperties(
            String name,
            String original,
            String zones,
            CalendarEventInfo old,
            ZoneId oldZone,
            CalendarEventInfo target,
            ZoneId targetZone,
            Map<Long, Long> wanted,
            Set<Long> excluded,
            Set<Long> children
    ) {
        // Only top-level lines of that name in the original VEVENT serve as templates. Alarm
        // properties at depth two are ignored.
        List<PhysicalProperty> previous = physicalProperties(original).stream()
                .filter(property -> property.depth == 1 && property.name.equalsIgnoreCase(name))
                .toList();
        DatePropertyGroups groups = new DatePropertyGroups();
        HashSet<Long> used = new HashSet<>();
        // Wanted dates grouped by day, for matching old tokens when the all-day flag changes.
        HashMap<LocalDate, List<Long>> targetDays = new HashMap<>();
        // The day index uses UTC for an all-day target, because its keys are UTC day starts, and
        // the target zone otherwise. That way an old token can be paired with a new date that
        // falls on the same day.
        if (old.isAllDay() != target.isAllDay()) {
            for (long next : wanted.keySet()) {
                targetDays.computeIfAbsent(Instant.ofEpochMilli(next)
                        .atZone(target.isAllDay() ? ZoneOffset.UTC : targetZone).toLocalDate(),
                        ignored -> new ArrayList<>()).add(next);
            }
        }
        for (PhysicalProperty property : previous) {
            // The limit -1 keeps empty tokens, so a trailing comma reaches the parser as a token
            // of its own.
            for (String token : property.value.split(",", -1)) {
                // Each token is parsed alone, wrapped with its header in a minimal calendar that
                // carries the document's zones. Anything other than exactly one date throws.
                Map<Long, Long> parsed = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                                + zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", name, oldZone, true);
                if (parsed.size() != 1) {
                    throw invalid();
                }
                Map.Entry<Long, Long> entry = parsed.entrySet().iterator().next();
                // The key is normalized the same way as the wanted keys, so an all-day token keyed
                // by its UTC day start can match.
                long key = old.isAllDay() ? CalendarDates.dayInUtc(entry.getKey(), oldZone.getId())
                        : entry.getKey();
                ArrayList<Long> matches = new ArrayList<>();
                // A token with no wanted match produces nothing. That is how dates removed from
                // the native set disappear from the output.
                if (wanted.containsKey(key)) {
                    matches.add(key);
                } else if (old.isAllDay() != target.isAllDay()) {
                    LocalDate day = Instant.ofEpochMilli(entry.getKey()).atZone(oldZone).toLocalDate();
                    matches.addAll(targetDays.getOrDefault(day, List.of()));
                }
                for (long next : matches) {
                    // A period stays a period only for a timed target, at the same instant, and
                    // when that instant is a new child or is excluded. Other periods become plain
                    // date-times.
                    boolean period = token.contains("/") && !target.isAllDay() && key == next
                            && (children.contains(next) || excluded.contains(next));
                    // The original header and token stay when the all-day flag and the instant are
                    // unchanged, the token is not a period (unless kept as one), and its meaning
                    // does not depend on the event zone: all-day, UTC with Z, an explicit TZID, or
                    // no zone change. A floating token is therefore rewritten when the event zone
                    // changes.
                    boolean sameRepresentation = old.isAllDay() == target.isAllDay()
                            && key == next && (!token.contains("/") || period)
                            && (target.isAllDay() || token.split("/", 2)[0].endsWith("Z")
                            || !ICalendarInvitationParser.parameter(property.header, "TZID").isBlank()
                            || oldZone.equals(targetZone));
                    String header;
                    String value;
                    if (sameRepresentation) {
                        // Keep the original header and token unchanged.
                        header = property.header;
                        value = token;
                    } else {
                        // Rewritten tokens are UTC date-times, or DATE values taken from the UTC
                        // day for all-day targets. A kept period gets its end appended in UTC.
                        String kind = period ? "PERIOD" : target.isAllDay() ? "DATE" : "DATE-TIME";
                        value = target.isAllDay()
                                ? DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(next)
                                        .atZone(ZoneOffset.UTC).toLocalDate())
                                : UTC.format(Instant.ofEpochMilli(next));
                        if (period) {
                            value += "/" + UTC.format(Instant.ofEpochMilli(
                                    Objects.requireNonNull(entry.getValue())));
                        }
                        // The old header keeps its parameters except VALUE and TZID, which come
                        // from the new line. Dropping TZID fits the UTC or date value.
                        String line = mergePropertyParameters(
                                property.header + ":" + property.value,
                                name + ";VALUE=" + kind + ":" + value,
                                Set.of("VALUE", "TZID"));
                        header = line.substring(0, ICalendarInvitationParser.valueSeparator(line));
                    }
                    groups.add(header, value);
                    used.add(next);
                }
            }
        }
        // Wanted starts that no old token covered get fresh tokens. Their header copies the
        // parameters of the old line only when there was exactly one.
        for (long next : wanted.keySet()) {
            if (!used.contains(next)) {
                String value = target.isAllDay()
                        ? DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(next)
                                .atZone(ZoneOffset.UTC).toLocalDate())
                        : UTC.format(Instant.ofEpochMilli(next));
                String line = mergePropertyParameters(previous.size() == 1
                                ? previous.get(0).header + ":" + previous.get(0).value : null,
                        name + ";VALUE=" + (target.isAllDay() ? "DATE" : "DATE-TIME")
                                + ":" + value, Set.of("VALUE", "TZID"));
                String header = line.substring(0, ICalendarInvitationParser.valueSeparator(line));
                groups.add(header, value);
            }
        }
        // One line per distinct header, with its tokens joined by commas. The text is unfolded
        // here and folded later by the caller.
        StringBuilder result = new StringBuilder();
        groups.values.forEach((header, tokens) -> result.append(header).append(':')
                .append(String.join(",", tokens)).append("\r\n"));
        return result.toString();
    }

    /**
     * Groups tokens by header without duplicates and tracks the character count of the output,
     * throwing once it passes 67,108,864.
     */
    private static final class DatePropertyGroups {
        final Map<String, Set<String>> values = new LinkedHashMap<>();
        long characters;

        void add(String header, String token) {
            Set<String> dates = values.computeIfAbsent(header, ignored -> {
                // A new header costs its length plus three, for the colon and the CRLF. A
                // 16-character header therefore adds 19.
                characters += header.length() + 3L;
                return new LinkedHashSet<>();
            });
            // A new token costs its length plus one for the separating comma. A duplicate token
            // adds nothing.
            if (dates.add(token)) {
                characters += token.length() + 1L;
            }
            if (characters > 64L * 1024L * 1024L) {
                throw invalid();
            }
        }
    }

    /**
     * A change with both values null means nothing and throws, as does any negative minute count.
     */
    public record OriginalReminderChange(Integer previousMinutes, Integer minutes) {
        public OriginalReminderChange {
            if (previousMinutes == null && minutes == null
                    || previousMinutes != null && previousMinutes < 0
                    || minutes != null && minutes < 0) {
                throw new IllegalArgumentException("Invalid reminder change");
            }
        }
    }

    /**
     * Adds, changes or removes display reminders of one original component. A null previous
     * value adds a reminder; a null new value removes one.
     */
    public static String editOriginalDisplayReminders(
            String input,
            DocumentComponent identity,
            List<OriginalReminderChange> changes,
            ZoneId context
    ) throws Exception {
        // The identity must exist in input before the projection is looked at.
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0) {
            throw invalid();
        }
        // The projection supplies the current reminders. For a master the row without
        // originalStart, the series head, is used; for an override, the row whose original
        // identity matches.
        AndroidCalendarProjection.Resource projected =
                AndroidCalendarProjection.project(input, context.getId(), Set.of());
        AndroidCalendarProjection.Event event = projected.events().stream()
                .filter(value -> value.original().equals(identity)
                        && (!identity.recurrenceId().isEmpty() || value.originalStart() == null))
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        // Reminders are kept in projection order, which is later paired one to one with the VALARM
        // order in the raw text.
        List<Integer> previous = event.reminders().stream()
                .map(AndroidCalendarProjection.Reminder::minutes).toList();
        LinkedHashMap<Integer, Integer> edits = new LinkedHashMap<>();
        ArrayList<Integer> additions = new ArrayList<>();
        // Additions go into a list. An edit must name an existing reminder, and each reminder may
        // be edited only once; anything else throws.
        for (OriginalReminderChange change : changes) {
            if (change.previousMinutes() == null) {
                additions.add(change.minutes());
            } else if (previous.contains(change.previousMinutes())
                    && !edits.containsKey(change.previousMinutes())) {
                edits.put(change.previousMinutes(), change.minutes());
            } else {
                throw invalid();
            }
        }
        // expected is the reminder list after the change: edits applied in place, removals
        // dropped, additions appended. For example, 10 and 30 with 30 changed to 10 gives 10 twice
        // and throws.
        ArrayList<Integer> expected = new ArrayList<>();
        for (Integer old : previous) {
            Integer next = edits.containsKey(old) ? edits.get(old) : old;
            if (next != null) {
                expected.add(next);
            }
        }
        expected.addAll(additions);
        if (new HashSet<>(expected).size() != expected.size()) {
            throw invalid();
        }
        // Empty changes return input untouched, after the checks above.
        if (changes.isEmpty()) {
            return input;
        }

        // physicalComponents run on the VEVENT text reports its direct children, so the VALARM
        // spans are offsets into component.
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = input.substring(span.start, span.end);
        List<PhysicalComponent> alarms = physicalComponents(component).stream()
                .filter(value -> value.kind.equals("VALARM")).toList();
        // Each projected reminder must pair with one VALARM. A component whose alarm count differs
        // from the projection throws here.
        if (alarms.size() != previous.size()) {
            throw invalid();
        }
        StringBuilder updated = new StringBuilder(component);
        // Runs backwards, so replacing or removing a later alarm does not shift the offsets of
        // earlier ones.
        for (int i = alarms.size() - 1; i >= 0; i--) {
            Integer old = previous.get(i);
            if (edits.containsKey(old) && !Objects.equals(old, edits.get(old))) {
                PhysicalComponent alarm = alarms.get(i);
                // A null new value removes the whole alarm; otherwise only its TRIGGER line is
                // replaced.
                String replacement = edits.get(old) == null ? ""
                        : replaceAlarmTrigger(component.substring(alarm.start, alarm.end),
                        edits.get(old));
                updated.replace(alarm.start, alarm.end, replacement);
            }
        }
        // New alarms use the line break style already present in the component.
        String newline = component.contains("\r\n") ? "\r\n"
                : component.contains("\n") ? "\n" : "\r";
        // The uppercase copy has the same length, so its index is valid in updated. Each inserted
        // alarm moves the insertion point forward, which keeps additions in their given order.
        int end = updated.toString().toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        for (Integer minutes : additions) {
            String alarm = "BEGIN:VALARM" + newline + "ACTION:DISPLAY" + newline
                    + "DESCRIPTION:Reminder" + newline + "TRIGGER:-PT" + minutes + "M" + newline
                    + "END:VALARM" + newline;
            updated.insert(end, alarm);
            end += alarm.length();
        }
        String result = input.substring(0, span.start) + updated + input.substring(span.end);
        // The reminder edit must leave identities unchanged, and the projected reminders
        // afterwards must equal expected as a set.
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        AndroidCalendarProjection.Event after = AndroidCalendarProjection.project(result,
                context.getId(), Set.of()).events().stream()
                .filter(value -> value.original().equals(identity)
                        && (!identity.recurrenceId().isEmpty() || value.originalStart() == null))
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        if (!new HashSet<>(after.reminders().stream()
                .map(AndroidCalendarProjection.Reminder::minutes).toList())
                .equals(new HashSet<>(expected))) {
            throw invalid();
        }
        return result;
    }

    /**
     * Needs exactly one top-level TRIGGER in the alarm and writes a relative trigger before the
     * start, so 15 gives -PT15M. The line's other parameters stay.
     */
    private static String replaceAlarmTrigger(String alarm, int minutes) {
        return replaceComponentProperty(alarm, "TRIGGER", "-PT" + minutes + "M", false);
    }

    /**
     * Sets the STATUS of one original component. Cancelling goes through
     * cancelOriginalComponent; every other value is a single STATUS edit.
     */
    public static String editOriginalEventStatus(
            String input,
            DocumentComponent identity,
            String status
    ) throws Exception {
        // Only the three listed values are accepted, compared with case.
        if (!Set.of("CONFIRMED", "TENTATIVE", "CANCELLED").contains(status)) {
            throw invalid();
        }
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0) {
            throw invalid();
        }
        List<PhysicalEvent> spans = physicalEvents(input);
        PhysicalEvent span = spans.get(index);
        String component = input.substring(span.start, span.end);
        // previous is the current STATUS value, or empty when the component has none.
        String previous = propertyValue(topLevelProperty(
                ICalendarInvitationParser.unfold(component), "STATUS"));
        // Cancelling uses the stored sequence. A marker for an older sequence, such as 3/... under
        // sequence 4, leads to a new cancellation with a new marker.
        if (status.equals("CANCELLED")) {
            int sequence = readCalendarObject(calendarComponents(input.startsWith("\ufeff")
                    ? input.substring(1) : input)).get(index).event.getSequence();
            String marker = propertyValue(topLevelProperty(
                    ICalendarInvitationParser.unfold(component), "X-MORGA-CANCEL"));
            // Reapplying cancellation must not append another marker for the same sequence.
            if (previous.equalsIgnoreCase("CANCELLED")
                    && marker.startsWith(sequence + "/")) {
                return input;
            }
            // The stamp is the edit time and the comment is empty.
            return cancelOriginalComponent(input, identity, sequence,
                    new Cancellation(sequence, UTC.format(originalEditNow()), ""));
        }
        // The same status ignoring case, or CONFIRMED on a component without STATUS, leaves input
        // unchanged.
        if (status.equalsIgnoreCase(previous)
                || previous.isEmpty() && status.equals("CONFIRMED")) {
            return input;
        }
        // STATUS is replaced or inserted, and any cancel marker is removed because the event is no
        // longer cancelled.
        String updated = replaceComponentProperty(component, "STATUS", status, true);
        updated = replaceComponentProperty(updated, "X-MORGA-CANCEL", null, true);
        String result = input.substring(0, span.start) + updated + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    /**
     * One logical property of raw text. header is everything before the value separator, value the
     * rest without trailing whitespace, depth the nesting before a BEGIN on this line counts,
     * start and end the offsets including continuation lines, and ending the break after the first
     * physical line.
     */
    private record PhysicalProperty(
            String name,
            String header,
            String value,
            int depth,
            int start,
            int end,
            String ending
    ) {
    }

    /**
     * Splits raw text into logical properties and keeps their physical offsets. For a VEVENT text
     * its own properties get depth 1 and those inside VALARM get depth 2.
     */
    private static List<PhysicalProperty> physicalProperties(String component) {
        ArrayList<PhysicalProperty> properties = new ArrayList<>();
        int depth = 0;
        for (int offset = 0; offset < component.length(); ) {
            int end = offset;
            while (end < component.length() && component.charAt(end) != '\r'
                    && component.charAt(end) != '\n') {
                end++;
            }
            String ending = "";
            // The line break is recorded as written, so replacements can reuse CR, LF or CRLF.
            if (end < component.length()) {
                int start = end;
                if (component.charAt(end++) == '\r' && end < component.length()
                        && component.charAt(end) == '\n') {
                    end++;
                }
                ending = component.substring(start, end);
            }
            // Following lines that start with a space or tab are continuation lines and belong to
            // this property's range.
            while (end < component.length() && (component.charAt(end) == ' '
                    || component.charAt(end) == '\t')) {
                while (end < component.length() && component.charAt(end) != '\r'
                        && component.charAt(end) != '\n') {
                    end++;
                }
                if (end < component.length() && component.charAt(end++) == '\r'
                        && end < component.length() && component.charAt(end) == '\n') {
                    end++;
                }
            }
            String logical = ICalendarInvitationParser.unfold(component.substring(offset, end));
            int separator = ICalendarInvitationParser.valueSeparator(logical);
            // A line without value separator gets an empty name and header.
            String name = separator > 0 ? logical.substring(0, separator).split(";", 2)[0] : "";
            properties.add(new PhysicalProperty(name,
                    separator > 0 ? logical.substring(0, separator) : "",
                    separator > 0 ? logical.substring(separator + 1).stripTrailing() : "",
                    depth, offset, end, ending));
            // depth changes only after the line is recorded, so BEGIN:VEVENT sits at depth 0, its
            // properties at 1, and its END line at 1.
            if (name.equalsIgnoreCase("END")) {
                depth--;
            }
            if (name.equalsIgnoreCase("BEGIN")) {
                depth++;
            }
            offset = end;
        }
        return properties;
    }

    /**
     * Replaces, removes or inserts the single top-level property of that name in a raw component.
     * Two such lines throw.
     */
    private static String replaceComponentProperty(
            String component,
            String property,
            String value,
            boolean optional
    ) {
        List<PhysicalProperty> properties = physicalProperties(component);
        List<PhysicalProperty> targets = properties.stream()
                .filter(candidate -> candidate.depth == 1
                        && candidate.name.equalsIgnoreCase(property)).toList();
        if (targets.size() > 1) {
            throw invalid();
        }
        if (!targets.isEmpty()) {
            PhysicalProperty target = targets.get(0);
            // The existing header, with its parameters, and its line ending stay, and only the
            // value changes. A null value removes the line together with its continuation lines.
            return component.substring(0, target.start)
                    + (value == null ? "" : target.header + ":" + value + target.ending)
                    + component.substring(target.end);
        }
        // Without an existing line, the new one goes right before the component's own END line,
        // the first END at depth 1.
        int insertion = properties.stream()
                .filter(candidate -> candidate.depth == 1
                        && candidate.name.equalsIgnoreCase("END"))
                .mapToInt(PhysicalProperty::start).findFirst().orElse(-1);
        String targetEnding = component.contains("\r\n") ? "\r\n"
                : component.contains("\n") ? "\n" : "\r";
        // A missing property throws unless optional. Removing an absent optional property returns
        // the component unchanged.
        if (!optional || insertion < 0) {
            throw invalid();
        }
        return value == null ? component
                : component.substring(0, insertion) + property + ":" + value + targetEnding
                + component.substring(insertion);
    }

    /**
     * Reads a received REQUEST that holds exactly one event component.
     */
    public static FileEvent readReceivedRequest(String input) throws Exception {
        // Received messages must contain exactly one generated event component.
        if (generatedExportComponents(input).size() != 1) {
            throw invalid();
        }
        // METHOD must be blank or REQUEST.
        CalendarInvitation request = ICalendarInvitationParser.parse(input);
        if (!request.getMethod().isBlank() && !request.getMethod().equalsIgnoreCase("REQUEST")) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        Component component = components.stream().filter(value -> value.kind.equals("VEVENT"))
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        // A RECURRENCE-ID with a RANGE parameter would cover more than one occurrence and is
        // refused.
        String recurrence = topLevelProperty(component.text, "RECURRENCE-ID");
        if (recurrence != null && !ICalendarInvitationParser.parameter(recurrence.substring(0,
                ICalendarInvitationParser.valueSeparator(recurrence)), "RANGE").isBlank()) {
            throw invalid();
        }
        // Fixed-offset VTIMEZONEs of the request are mapped to offset ids while the event is read.
        FileEvent item = readEvent(component.text, fixedTimezoneOffsets(components));
        CalendarEventInfo event = item.event;
        if (event.getRecurrenceId().isBlank()) {
            return item;
        }
        // Normalize the recurrence id to a date or a UTC date-time.
        ZoneId zone = CalendarTimeZones.resolve(
                item.recurrenceZone.isBlank() ? event.getTimeZoneId() : item.recurrenceZone);
        // The recurrence id is read in the zone of its own TZID, or in the event zone when it has
        // none.
        Instant instant = CalDavEventReader.parseCalendarInstant(
                event.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid);
        // An eight-character id stays a date, taken in that zone. Any other id is written as a UTC
        // date-time, so comparisons with stored overrides see one form.
        String recurrenceId = event.getRecurrenceId().length() == 8
                ? DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate())
                : UTC.format(instant);
        // The override is rebuilt with the normalized id and without recurrence properties or
        // zone; readEvent refuses recurrence properties on an override anyway.
        return new FileEvent(new CalendarEventInfo(event, event.getStartEpochMillis(),
                event.getEndEpochMillis(), recurrenceId), "", "");
    }

    /**
     * Replaces one stored component with the single VEVENT of a received REQUEST, keeping local
     * user properties and the stored alarms.
     */
    public static String replaceOriginalRequest(String input, DocumentComponent identity, String incoming)
            throws Exception {
        CalendarEventInfo receivedEvent = readReceivedRequest(incoming).event;
        List<DocumentComponent> before = originalDocumentComponents(input);
        int index = before.indexOf(identity);
        List<DocumentComponent> received = generatedExportComponents(incoming);
        // The identity must exist, and the request must hold one component with the same UID and
        // recurrence value type. Every other case throws.
        if (index >= 0 && received.size() == 1) {
            DocumentComponent nextIdentity = received.get(0);
            if (identity.uid.equals(nextIdentity.uid) && identity.valueType.equals(nextIdentity.valueType)) {
                List<Component> source = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
                List<FileEvent> projections = readCalendarObject(source);
                CalendarEventInfo oldProjection = projections.get(index).event;
                // Both ids are normalized, so a stored local override and a received UTC id for
                // the same instant match.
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
                // The request must come from the stored organizer, compared ignoring case. A blank
                // organizer, even after the master lookup, ends in the mismatch error.
                if (!organizer.isBlank() && organizer.equalsIgnoreCase(request.getOrganizer())) {
                    // A lower sequence is rejected. At equal sequence, an earlier DTSTAMP rejects
                    // the request (compared as text, since both use the same fixed UTC form), and
                    // so does a request that would undo a stored cancellation.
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
                    // Request VTIMEZONEs that clash with stored definitions are renamed, and the
                    // request lines are rewritten to the new ids.
                    RequestEdit edit = requestTimezones(source, incomingParts, newEvent);
                    // The expected identity follows such a rename of the RECURRENCE-ID TZID.
                    nextIdentity = new DocumentComponent(nextIdentity.uid, nextIdentity.recurrenceId,
                            nextIdentity.valueType,
                            edit.renamed.getOrDefault(nextIdentity.timeZone, nextIdentity.timeZone));
                    // Local user properties and the stored alarms are carried into the new
                    // component in place of the received ones.
                    String replacement = requestWithUserData(edit.text, oldEvent);
                    PhysicalEvent span = physicalEvents(input).get(index);
                    // The folded replacement takes the place of the old physical span, and the
                    // rest of the document keeps its bytes.
                    String result = input.substring(0, span.start) + fold(new StringBuilder(replacement))
                            + input.substring(span.end);
                    result = addRequiredTimezones(result, replacement, edit.zones);
                    // Only the replaced position may change identity.
                    List<DocumentComponent> expected = new ArrayList<>(before);
                    expected.set(index, nextIdentity);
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
     * Replaces a stored family with a received series REQUEST. The new family is written where the
     * first stored family member stood.
     */
    public static String replaceOriginalSeriesRequest(String input, DocumentComponent master, String incoming)
            throws Exception {
        List<DocumentComponent> before = originalDocumentComponents(input);
        int masterIndex = before.indexOf(master);
        List<DocumentComponent> receivedKeys = originalDocumentComponents(incoming);
        // The identity must be a stored master, every received component must share its UID, and
        // exactly one received component must be a master.
        if (masterIndex >= 0 && master.recurrenceId.isEmpty()
                && !receivedKeys.stream().anyMatch(k -> !k.uid.equals(master.uid))
                && receivedKeys.stream().filter(k -> k.recurrenceId.isEmpty()).count() == 1L) {
            // METHOD is read at calendar level, where topLevelProperty counts VCALENDAR as depth
            // 1.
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
            // Stored family members are keyed by occurrenceIdentity. A second member with the same
            // key throws.
            for (int i = 0; i < before.size(); i++) {
                if (before.get(i).uid.equals(master.uid)
                        && oldByOccurrence.put(occurrenceIdentity(oldProjection.get(i)), i) != null) {
                    throw invalid();
                }
            }
            Map<String, Integer> newByOccurrence = new HashMap<>();
            String zones = received.stream().filter(c -> c.kind.equals("VTIMEZONE")).map(Component::text)
                    .collect(Collectors.joining());
            // Received components get the same keys, and the received master's index is noted for
            // the checks below.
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
            // The stored master's organizer must be non-blank and equal the received master's,
            // ignoring case.
            if (!organizer.isBlank() && organizer.equalsIgnoreCase(newProjection.get(newMaster).event.getOrganizer())) {
                // Every stored family member that names an organizer must share it. Members
                // without a received counterpart will be dropped, so the received master must not
                // be older than them.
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
                // All received events go through one zone pass, so a renamed TZID is applied
                // consistently across the family.
                RequestEdit edit = requestTimezones(source, received,
                        newEvents.stream().map(Component::text).collect(Collectors.joining()));
                // The rewritten events are split again; their order matches newProjection, so
                // index i pairs them.
                List<Component> mapped = calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                        + edit.text + "END:VCALENDAR\r\n").stream().filter(c -> c.kind.equals("VEVENT"))
                        .toList();
                StringBuilder replacement = new StringBuilder();
                for (int i = 0; i < newProjection.size(); i++) {
                    CalendarEventInfo event = newProjection.get(i).event;
                    if (!organizer.equalsIgnoreCase(event.getOrganizer())) {
                        throw invitationOrganizerMismatch();
                    }
                    // A received component is compared with its stored counterpart, or with the
                    // stored master when it is new, and takes its user data from that component.
                    int oldIndex = oldByOccurrence.getOrDefault(occurrenceIdentity(newProjection.get(i)), masterIndex);
                    requireRequestVersion(oldProjection.get(oldIndex), oldEvents.get(oldIndex).text,
                            newProjection.get(i), newEvents.get(i).text);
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
                    // Family membership is judged by UID from the identities taken before the
                    // edit, which line up with spans by index.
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
                // The new count must equal the stored count minus the old family plus the received
                // components, and components of other UIDs must keep their identities and order.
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
     * Key for matching family members across documents: empty for the master, otherwise a type
     * prefix and the normalized id, such as DATE: followed by eight digits for an all-day
     * override.
     */
    private static String occurrenceIdentity(FileEvent item) {
        String recurrence = item.event.getRecurrenceId();
        return recurrence.isEmpty() ? "" : (item.event.isAllDay() ? "DATE:" : "DATE-TIME:") + recurrence;
    }

    private static IllegalArgumentException olderRequest() {
        return new IllegalArgumentException("Die Einladung ist \u00e4lter als der gespeicherte Termin.");
    }

    /**
     * Rejects a received version that is older than the stored one: by sequence, by DTSTAMP at
     * equal sequence, or because it would undo a cancellation.
     */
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
     * Prepares a received event for insertion. It collects the VTIMEZONEs the event uses and
     * renames those whose TZID clashes with a different stored definition.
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
                // Only zones that newEvent names in a TZID parameter are carried over.
                if (!usesTimezone(newEvent, id)) {
                    continue;
                }
                String definition = part.text;
                // A clash is the same TZID with text that differs from the stored definition.
                // Identical definitions keep their own id.
                if (zones.containsKey(id) && !zones.get(id).equals(part.text)) {
                    // Only fixed-offset zones may be renamed to avoid a clash with the stored definition.
                    if (fixedTimezoneOffset(part.text) == null) {
                        throw new IllegalArgumentException("Die Zeitzonendefinition der Einladung widerspricht dem Kalenderoriginal.");
                    }
                    // The alias comes from the hexadecimal SHA-256 of the incoming definition, so
                    // the same definition always gets the same base alias.
                    String base = "MOrga-" + new BigInteger(1,
                            MessageDigest.getInstance("SHA-256").digest(part.text.getBytes(StandardCharsets.UTF_8)))
                            .toString(16);
                    String alias = base;
                    int suffix = 0;
                    // A suffix -1, -2 and so on is added until the alias is not a received TZID
                    // and is either unused or already holds this exact definition.
                    while (true) {
                        // Only the first top-level TZID line is replaced, matched together with
                        // the line breaks around it.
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
                // Added zones can include definitions identical to stored ones.
                // addRequiredTimezones later skips ids the document already has.
                addedZones.put(id, definition);
            }
        }
        if (!renamedZones.isEmpty()) {
            StringBuilder mapped = new StringBuilder();
            // TZID parameters on every line are mapped through renamedZones. Ids that were not
            // renamed stay as they are.
            for (String line : newEvent.split("\r\n")) {
                mapped.append(mapTimezoneParameter(line, renamedZones::get)).append("\r\n");
            }
            newEvent = mapped.toString();
        }
        return new RequestEdit(newEvent, addedZones, renamedZones);
    }

    /**
     * Adds a received override for one occurrence of a stored series: it first materializes that
     * occurrence and then replaces it with the request.
     */
    public static String appendOriginalRequest(String input, DocumentComponent master, String incoming) throws Exception {
        CalendarEventInfo event = readReceivedRequest(incoming).event;
        DocumentComponent received = generatedExportComponents(incoming).get(0);
        // Only a master of the same UID together with a received override qualifies.
        if (master.recurrenceId.isEmpty() && master.uid.equals(received.uid) && !received.recurrenceId.isEmpty()) {
            // The received id is already normalized to UTC or a date, so it is read with the UTC
            // zone.
            String materialized = materializeOriginalOccurrence(input, master, event.getRecurrenceId(), "UTC");
            List<DocumentComponent> keys = originalDocumentComponents(materialized);
            // materializeOriginalOccurrence appends the new component last, so the last identity
            // is the one to replace.
            return replaceOriginalRequest(materialized, keys.get(keys.size() - 1), incoming);
        }
        throw invalid();
    }

    /**
     * True when any CRLF-separated line of event has a TZID parameter equal to id. Lines are
     * expected unfolded.
     */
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
     * Builds the received event with the stored component's user properties and alarms in place of
     * its own.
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
        // Received alarms are skipped in full, because the stored ones are written instead.
        // Top-level user properties of the request are dropped for the same reason.
        for (String line : ICalendarInvitationParser.unfold(incoming).split("\r\n")) {
            boolean begin = line.regionMatches(true, 0, "BEGIN:", 0, 6);
            boolean end = line.regionMatches(true, 0, "END:", 0, 4);
            if (begin) {
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) {
                    skipAlarmAt = 2;
                }
                depth++;
            }
            // The retained properties and stored alarms go right before the event's own END line,
            // which is then written.
            if (depth == 1 && line.equalsIgnoreCase("END:VEVENT")) {
                for (String property : retained) {
                    result.append(property).append("\r\n");
                }
                result.append(alarms);
            }
            String name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
            // A line is kept unless it lies in a skipped alarm or is a top-level user property.
            // Blank lines are dropped.
            if (skipAlarmAt == 0 && (depth != 1 || !requestUserProperty(name)) && !line.isEmpty()) {
                result.append(line).append("\r\n");
            }
            if (end) {
                if (depth == skipAlarmAt) {
                    skipAlarmAt = 0;
                }
                depth--;
            }
        }
        return result.toString();
    }

    /**
     * Snooze properties are matched by prefix, since their names carry a suffix.
     */
    private static boolean requestUserProperty(String name) {
        return name.equals("CATEGORIES") || name.equals("X-MOZ-LASTACK") || name.startsWith("X-MOZ-SNOOZE-TIME");
    }

    /**
     * Prepares an original that holds one family for a move. It optionally applies the edit and
     * removes components other than events and zones.
     */
    public static String prepareOriginalMove(String input, CalendarEventPayload edited) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        List<DocumentComponent> masters = identities.stream()
                .filter(key -> key.recurrenceId.isEmpty()).toList();
        // The document must have exactly one master and no second UID.
        if (masters.size() == 1
                && !identities.stream().anyMatch(key -> !key.uid.equals(masters.get(0).uid))) {
            // A physical move may keep the stored sequence.
            String text = edited == null ? input : editOriginalComponent(input, masters.get(0), edited, true);
            // Keep only events and time zones among the calendar's components.
            StringBuilder result = new StringBuilder();
            int offset = 0;
            // Unlike forCalDavResource, METHOD lines and other calendar properties stay; only the
            // foreign components are cut out.
            for (PhysicalComponent span : physicalComponents(text)) {
                if (!span.kind.equals("VEVENT") && !span.kind.equals("VTIMEZONE")) {
                    result.append(text, offset, span.start);
                    offset = span.end;
                }
            }
            text = result.append(text, offset, text.length()).toString();
            // Removing components must not change the event identities.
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

    public static String editOriginalParticipation(String input, DocumentComponent identity, String participant,
            String status, int expectedSequence, String responseRevision) throws Exception {
        // status must be one of three reply values and the participant must be non-blank,
        // otherwise the call throws.
        if (Set.of("ACCEPTED", "TENTATIVE", "DECLINED").contains(status) && participant != null
                && !participant.isBlank()) {
            List<DocumentComponent> identities = originalDocumentComponents(input);
            int index = identities.indexOf(identity);
            if (index < 0) {
                throw invalid();
            }
            List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
            CalendarEventInfo old = readCalendarObject(components).get(index).event;
            // The stored sequence must equal the expected one, and the participant may not be the
            // organizer.
            if (old.getSequence() == expectedSequence && !old.getOrganizer().equalsIgnoreCase(participant)) {
                String component = components.stream().filter(c -> c.kind.equals("VEVENT"))
                        .toList().get(index).text;
                // Name of the property that stores this participant's response revision, from
                // CalendarMailDavService.replyRevisionKey.
                String replyKey = CalendarMailDavService.replyRevisionKey(participant);
                if (responseRevision != null) {
                    // A revision is ten digits, a slash and a UTC stamp, and its sequence part may
                    // not be below the expected sequence; 0000000007/... with expected 7 passes.
                    if (!responseRevision.matches("[0-9]{10}/[0-9]{8}T[0-9]{6}Z")
                            || Long.parseLong(responseRevision.substring(0, 10)) < expectedSequence) {
                        throw invalid();
                    }
                    // A response that is not newer than the stored one leaves the calendar unchanged.
                    if (CalendarMailScanner.property(component, replyKey).compareTo(responseRevision) >= 0) {
                        // Fixed-width digits followed by fixed-form stamps compare lexically in
                        // sequence-then-time order, so an equal or newer stored value means
                        // nothing changes.
                        return input;
                    }
                }
                StringBuilder updated = new StringBuilder();
                int depth = 0;
                int matches = 0;
                // Only top-level ATTENDEE lines get PARTSTAT set, and only those whose address,
                // with a mailto prefix removed and trimmed, equals the participant ignoring case.
                for (String line : ICalendarInvitationParser.unfold(component).split("\r\n")) {
                    if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                        depth++;
                    }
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
                // Exactly one attendee line must match. None or a duplicate throws.
                if (matches != 1) {
                    throw invalid();
                }
                PhysicalEvent span = physicalEvents(input).get(index);
                // With a revision, its property is replaced or added, so that older responses
                // arriving later are ignored.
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
     * Returns a calendar holding all VTIMEZONEs of the input and only the selected VEVENT. Parsing
     * it must give exactly one invitation.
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

    /**
     * Checks that every VEVENT names the same organizer address and scheduling agent. With server
     * scheduling and autoScheduling off, each ORGANIZER is marked as client-scheduled.
     */
    public static OriginalReplyScheduling prepareOriginalReplyScheduling(
            String input, boolean autoScheduling) throws Exception {
        var identities = originalDocumentComponents(input);
        var components = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input)
                .stream().filter(component -> component.kind.equals("VEVENT")).toList();
        String agent = null;
        String address = null;
        var replacements = new ArrayList<String>();
        for (var component : components) {
            // Each VEVENT needs an ORGANIZER line with a non-blank value.
            var organizer = topLevelProperty(component.text, "ORGANIZER");
            if (organizer == null) throw invalid();
            int colon = ICalendarInvitationParser.valueSeparator(organizer);
            if (colon < 0 || organizer.substring(colon + 1).isBlank()) throw invalid();
            var agents = propertyParameters(organizer).stream()
                    .filter(parameter -> parameter.split("=", 2)[0].equalsIgnoreCase("SCHEDULE-AGENT"))
                    .toList();
            if (agents.size() > 1) throw invalid();
            // A missing SCHEDULE-AGENT means SERVER. A given value is upper-cased and must consist
            // of letters, digits and hyphens.
            var current = agents.isEmpty() ? "SERVER" : ICalendarInvitationParser.parameter(
                    organizer.substring(0, colon), "SCHEDULE-AGENT").toUpperCase(Locale.ROOT);
            if (!current.matches("[A-Z0-9-]+")) throw invalid();
            // All events must agree on the agent and on the organizer value, compared ignoring
            // case and including any mailto prefix.
            if (agent != null && (!current.equals(agent) ||
                    !organizer.substring(colon + 1).equalsIgnoreCase(address))) throw invalid();
            agent = current;
            address = organizer.substring(colon + 1);
            int depth = 0;
            int matches = 0;
            var updated = new StringBuilder();
            for (var line : ICalendarInvitationParser.unfold(component.text).split("\r\n")) {
                if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
                // colon was found on this same unfolded ORGANIZER line, so splitting the header at
                // it is valid.
                if (depth == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase("ORGANIZER")) {
                    matches++;
                    if (current.equals("SERVER") && !autoScheduling) line =
                            ICalendarInvitationParser.withParameter(line.substring(0, colon),
                                    "SCHEDULE-AGENT", "CLIENT") + line.substring(colon);
                }
                updated.append(line).append("\r\n");
                if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
            }
            if (matches != 1) throw invalid();
            replacements.add(fold(updated));
        }
        // With no VEVENT, agent stays null and the call throws.
        if (agent == null) throw invalid();
        if (agent.equals("SERVER") && !autoScheduling) {
            var result = input;
            var spans = physicalEvents(input);
            // Spans are replaced from last to first so earlier offsets stay valid. replacements
            // follows the same VEVENT order.
            for (int index = spans.size() - 1; index >= 0; index--) {
                var span = spans.get(index);
                result = result.substring(0, span.start) + replacements.get(index)
                        + result.substring(span.end);
            }
            if (!originalDocumentComponents(result).equals(identities)) throw invalid();
            return new OriginalReplyScheduling(result, "CLIENT");
        }
        // Otherwise the input is returned unchanged, and agents other than SERVER and CLIENT are
        // reported as NONE.
        return new OriginalReplyScheduling(input, Set.of("SERVER", "CLIENT").contains(agent)
                ? agent : "NONE");
    }

    /**
     * Materializes without bringing back dates excluded by EXDATE.
     */
    public static String materializeOriginalOccurrence(
            String input, DocumentComponent identity, String recurrenceId, String recurrenceZone) throws Exception {
        return materializeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, false);
    }

    /**
     * Appends an override that copies the master for one occurrence, with that occurrence's dates
     * and a RECURRENCE-ID.
     */
    public static String materializeOriginalOccurrence(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone, boolean includeExcluded) throws Exception {
        var identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.recurrenceId().isEmpty() || recurrenceId == null || recurrenceId.isBlank()) {
            throw invalid();
        }
        var source = input.startsWith("\uFEFF") ? input.substring(1) : input;
        var components = calendarComponents(source);
        var master = readCalendarObject(components).get(index);
        // A cancelled master, or one with neither RRULE nor RDATE/EXDATE lines, cannot gain an
        // override.
        if (master.event.isCancelled() || (master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank())) throw invalid();
        boolean allDay = master.event.isAllDay();
        // The id must be eight digits for an all-day series and a date-time for a timed one.
        if (allDay ? !recurrenceId.matches("[0-9]{8}") : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?")) {
            throw invalid();
        }
        var zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        // An id without zone is read in the master zone, and so are all-day ids.
        var inputZone = allDay || recurrenceZone.isBlank() ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, inputZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        // An existing override for the same occurrence throws, so the document never holds two.
        boolean exists = identities.stream().anyMatch(entry -> entry.uid().equals(identity.uid()) &&
                !entry.recurrenceId().isEmpty() && (allDay ? entry.recurrenceId().equals(recurrenceId) :
                        CalendarMailDavService.sameRecurrence(entry.recurrenceId(), entry.timeZone(),
                                recurrenceId, recurrenceZone)));
        if (exists) throw invalid();
        // With includeExcluded, EXDATE lines are ignored, so an excluded date can come back as an
        // override.
        String recurrence = includeExcluded ? withoutEventProperties(
                "BEGIN:VEVENT\r\n" + master.recurrenceProperties + "END:VEVENT\r\n",
                Set.of("EXDATE")) : master.recurrenceProperties;
        // Expanding a one-millisecond window finds only an occurrence that starts exactly at
        // start. Anything other than one match throws.
        var expanded = CalDavEventReader.expandLocal(master.event, recurrence, List.of(),
                start, Math.addExact(start, 1));
        var matches = expanded.stream()
                .filter(event -> event.getStartEpochMillis() == start).toList();
        if (matches.size() != 1) throw invalid();
        var occurrence = matches.get(0);
        var masterText = components.stream().filter(component -> component.kind.equals("VEVENT")).toList()
                .get(index).text;
        // The original physical DTSTART line is the template for the new date properties.
        var originalStart = topLevelProperty(masterText, "DTSTART");
        if (originalStart == null) throw invalid();
        // The new dates copy the form of the master's DTSTART line: date, UTC, TZID or floating.
        String dates = propertyAt("DTSTART", originalStart, start, zone, allDay) + "\r\n" +
                propertyAt("DTEND", originalStart, occurrence.getEndEpochMillis(), zone, allDay) + "\r\n" +
                propertyAt("RECURRENCE-ID", originalStart, start, zone, allDay) + "\r\n";
        // The copy keeps every master property except dates and recurrence properties, which would
        // otherwise make it a series of its own.
        var override = appendEventProperties(withoutEventProperties(masterText, Set.of(
                "DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE",
                "RECURRENCE-ID")), dates);
        // The override is inserted before the closing END:VCALENDAR line.
        var end = Pattern.compile("(?im)^END:VCALENDAR\\r?$").matcher(input);
        if (!end.find()) throw invalid();
        var result = input.substring(0, end.start()) + fold(new StringBuilder(override)) + input.substring(end.start());
        var after = originalDocumentComponents(result);
        // The new identity must come last, and all earlier identities must be unchanged.
        if (after.size() != identities.size() + 1 || !after.subList(0, identities.size()).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    /**
     * Public form, which also accepts an occurrence that exists only as an override.
     */
    public static String excludeOriginalOccurrence(
            String input, DocumentComponent identity, String recurrenceId, String recurrenceZone) throws Exception {
        return excludeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, false);
    }

    /**
     * Removes one occurrence: it drops the occurrence's override if one exists and adds an EXDATE
     * to the master while the series still generates that date.
     */
    private static String excludeOriginalOccurrence(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone, boolean positiveOnly) throws Exception {
        var identities = originalDocumentComponents(input);
        int masterIndex = identities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty() || recurrenceId == null || recurrenceId.isBlank()) {
            throw invalid();
        }
        var components = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
        var master = readCalendarObject(components).get(masterIndex);
        boolean allDay = master.event.isAllDay();
        if (allDay ? !recurrenceId.matches("[0-9]{8}") : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?")) {
            throw invalid();
        }
        var zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        var inputZone = allDay || recurrenceZone.isBlank() ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, inputZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        long end = Math.addExact(start, 1);
        // The positive series ignores EXDATE lines.
        var positiveProperties = master.recurrenceProperties.lines()
                .filter(line -> !line.split("[;:]", 2)[0].equalsIgnoreCase("EXDATE"))
                .collect(Collectors.joining("\r\n"));
        // positive tells whether the series generates the occurrence once EXDATE lines are
        // ignored, which is whether it belongs to the series at all.
        boolean positive = (!master.event.getRecurrenceRule().isBlank() ||
                !master.recurrenceProperties.isBlank()) && CalDavEventReader.expandLocal(master.event,
                        positiveProperties, List.of(), start, end).stream()
                .anyMatch(occurrence -> occurrence.getStartEpochMillis() == start);
        // live tells whether the occurrence is currently generated, with EXDATEs applied.
        boolean live = CalDavEventReader.expandLocal(master.event, master.recurrenceProperties,
                List.of(), start, end).stream().anyMatch(occurrence -> occurrence.getStartEpochMillis() == start);
        int exceptionIndex = -1;
        // Overrides for the same occurrence are searched; two matches throw.
        for (int i = 0; i < identities.size(); i++) {
            var entry = identities.get(i);
            if (entry.uid().equals(identity.uid()) && !entry.recurrenceId().isEmpty() &&
                    (allDay ? entry.recurrenceId().equals(recurrenceId) :
                            CalendarMailDavService.sameRecurrence(entry.recurrenceId(), entry.timeZone(),
                                    recurrenceId, recurrenceZone))) {
                if (exceptionIndex >= 0) throw invalid();
                exceptionIndex = i;
            }
        }
        // An occurrence outside the series throws, unless it exists as an override and
        // positiveOnly is false.
        if ((!positive && (positiveOnly || exceptionIndex < 0))) throw invalid();
        // Already excluded and without an override: nothing to do.
        if (!live && exceptionIndex < 0) return input;
        var result = input;
        if (exceptionIndex >= 0) {
            var span = physicalEvents(input).get(exceptionIndex);
            result = result.substring(0, span.start) + result.substring(span.end);
        }
        // The EXDATE copies the master's DTSTART form. The master index drops by one when the
        // removed override came before it.
        if (live) {
            var masterText = components.stream().filter(component -> component.kind.equals("VEVENT")).toList()
                    .get(masterIndex).text;
            var originalStart = topLevelProperty(masterText, "DTSTART");
            if (originalStart == null) throw invalid();
            String exclusion = propertyAt("EXDATE", originalStart, start, zone, allDay) + "\r\n";
            var updated = fold(new StringBuilder(appendEventProperties(masterText, exclusion)));
            var masterSpan = physicalEvents(result).get(masterIndex -
                    (exceptionIndex >= 0 && exceptionIndex < masterIndex ? 1 : 0));
            result = result.substring(0, masterSpan.start) + updated + result.substring(masterSpan.end);
        }
        // The result loses exactly the removed override's identity.
        var expected = new ArrayList<>(identities);
        if (exceptionIndex >= 0) expected.remove(exceptionIndex);
        if (!originalDocumentComponents(result).equals(expected)) throw invalid();
        return result;
    }

    /**
     * Result of splitting a series at startEpochMillis: how many rule occurrences lie before it,
     * the overrides on each side, and each RDATE or EXDATE line split into tokens before and from
     * the boundary.
     */
    public record OriginalSeriesBoundary(
            long startEpochMillis,
            int generatedBefore,
            List<DocumentComponent> exceptionsBefore,
            List<DocumentComponent> exceptionsFollowing,
            List<OriginalSeriesDatePartition> dateProperties
    ) {}

    /**
     * One top-level RDATE or EXDATE line of the master: its header, its physical text, and its
     * tokens split by the boundary.
     */
    public record OriginalSeriesDatePartition(
            String name,
            String header,
            String physicalText,
            List<String> before,
            List<String> following
    ) {}

    /**
     * Copy the selected master VEVENT under a new UID. Only that VEVENT and the
     * VTIMEZONE definitions of the document are kept.
     */
    public static String forkOriginalMaster(String input, DocumentComponent identity, String newUid)
            throws Exception {
        // The new UID must be non-blank, differ from the old one and be free of control
        // characters.
        var identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.recurrenceId().isEmpty() || newUid == null || newUid.isBlank() ||
                newUid.equals(identity.uid()) || newUid.chars().anyMatch(value -> value < 0x20 || value == 127)) {
            throw invalid();
        }
        var selected = physicalEvents(input).get(index);
        var result = new StringBuilder();
        int offset = 0;
        // Only the selected VEVENT, with its new UID, and all VTIMEZONEs are copied. Overrides and
        // other components are dropped, while the text between components stays.
        for (var part : physicalComponents(input)) {
            result.append(input, offset, part.start);
            // The selected component is recognized by its start offset.
            if (part.start == selected.start && part.kind.equals("VEVENT")) {
                result.append(replaceComponentProperty(input.substring(part.start, part.end), "UID",
                        originalExportText(newUid), false));
            } else if (part.kind.equals("VTIMEZONE")) {
                result.append(input, part.start, part.end);
            }
            offset = part.end;
        }
        result.append(input, offset, input.length());
        // The fork must hold exactly the master under the new UID, with the same value type and
        // zone fields as before.
        var expected = new DocumentComponent(newUid, "", identity.valueType(), identity.timeZone());
        var fork = result.toString();
        if (!originalDocumentComponents(fork).equals(List.of(expected))) throw invalid();
        return fork;
    }

    /**
     * Fork the master and turn RDATE periods whose start is neither a new child nor
     * excluded into plain DATE-TIME values.
     */
    public static String forkOriginalMasterForNative(String input, DocumentComponent identity, String newUid,
            Set<Long> actualNewChildren) throws Exception {
        // The fork is read in the master's zone, and its zones are kept for parsing single RDATE
        // tokens.
        var fork = forkOriginalMaster(input, identity, newUid);
        var components = calendarComponents(fork.startsWith("\uFEFF") ? fork.substring(1) : fork);
        var master = readCalendarObject(components).get(0);
        var zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        var zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        // Start instants excluded by EXDATE.
        var exceptionSource = masterExpansionSource(components, 0);
        var exceptions = CalDavEventReader.recurrenceDates(exceptionSource, "EXDATE", zone, true).keySet();
        var span = physicalEvents(fork).get(0);
        var physical = fork.substring(span.start, span.end);
        var changed = new StringBuilder(physical);
        var properties = physicalProperties(physical);
        // Properties are rewritten from last to first so earlier offsets stay valid.
        for (int index = properties.size() - 1; index >= 0; index--) {
            var property = properties.get(index);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("RDATE")) continue;
            var plain = new ArrayList<String>();
            var exact = new ArrayList<String>();
            // Each RDATE token is parsed alone. A period becomes its start when that start is
            // neither a new child nor excluded; other tokens stay as written.
            for (var token : property.value.split(",", -1)) {
                var rdateSource = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" +
                        zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token +
                        "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
                var starts = CalDavEventReader.recurrenceDates(rdateSource, "RDATE", zone, true);
                if (starts.size() != 1) throw invalid();
                long start = starts.keySet().iterator().next();
                if (token.contains("/") && !actualNewChildren.contains(start) && !exceptions.contains(start)) {
                    plain.add(token.substring(0, token.indexOf('/')));
                } else {
                    exact.add(token);
                }
            }
            if (plain.isEmpty()) continue;
            var replacement = new StringBuilder();
            // Tokens that stay keep the original header. Plain starts go to a DATE-TIME line that
            // keeps the original parameters except VALUE, so a TZID still applies to them.
            if (!exact.isEmpty()) {
                replacement.append(property.header).append(':').append(String.join(",", exact)).append("\r\n");
            }
            replacement.append(mergePropertyParameters(property.header + ":" + property.value,
                    "RDATE;VALUE=DATE-TIME:" + String.join(",", plain), Set.of("VALUE"))).append("\r\n");
            // The new lines take the original line break style, or CRLF when none was recorded.
            var ending = property.ending.isEmpty() ? "\r\n" : property.ending;
            changed.replace(property.start, property.end, fold(replacement).replace("\r\n", ending));
        }
        var result = fork.substring(0, span.start) + changed + fork.substring(span.end);
        // Changing RDATE forms must not change the fork's identity.
        if (!originalDocumentComponents(result).equals(originalDocumentComponents(fork))) throw invalid();
        return result;
    }

    /**
     * Find the instant where the series ends when its RRULE is replaced by the shortened
     * rule, and return the series boundary at that instant.
     */
    public static OriginalSeriesBoundary originalFollowingSplitBoundary(
            String input, DocumentComponent identity, String shortenedRule) throws Exception {
        // Works out where the series ends once its RRULE is shortened, then computes the boundary
        // data there.
        var identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.recurrenceId().isEmpty() || shortenedRule == null) throw invalid();
        var components = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
        var events = readCalendarObject(components);
        var master = events.get(index);
        // Rules are compared upper-cased, and both must pass validateRule.
        var previousRule = master.event.getRecurrenceRule().toUpperCase(Locale.ROOT);
        shortenedRule = shortenedRule.toUpperCase(Locale.ROOT);
        validateRule(previousRule);
        validateRule(shortenedRule);
        var previous = CalDavEventReader.recurrenceRule(previousRule);
        var next = CalDavEventReader.recurrenceRule(shortenedRule);
        // Apart from COUNT and UNTIL the rules must be equal, with WKST defaulting to MO and
        // INTERVAL to 1; FREQ=WEEKLY;COUNT=10 and FREQ=WEEKLY;INTERVAL=1;COUNT=4 have the same
        // shape.
        if (!followingRuleShape(previous).equals(followingRuleShape(next))) throw invalid();
        var zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        var nativeSet = masterExpansionSource(components, index);
        // visible holds every generated start from the master start on, RDATE included and EXDATE
        // removed, sorted ascending.
        var visible = CalDavEventReader.expandLocal(master.event, nativeSet, List.of(),
                        master.event.getStartEpochMillis(), Long.MAX_VALUE).stream()
                .map(CalendarEventInfo::getStartEpochMillis).sorted().toList();
        long boundary;
        // With COUNT, the new count must be positive and below both the old count and the visible
        // total. The boundary is the first dropped start, so with count 4 it is visible index 4,
        // the fifth start.
        if (previous.containsKey("COUNT")) {
            int count = Integer.parseInt(next.getOrDefault("COUNT", "0"));
            if (next.containsKey("UNTIL") || count <= 0 ||
                    count >= Integer.parseInt(previous.get("COUNT")) || count >= visible.size()) throw invalid();
            boundary = visible.get(count);
            // A material recurrence-id and its native occurrence may share the same instant.
            var candidates = new HashSet<Long>();
            // The computed start is the first candidate. An override whose original instant falls
            // at the same sorted position adds its own instant, and two distinct candidates throw.
            candidates.add(boundary);
            for (int i = 0; i < identities.size(); i++) {
                var entry = identities.get(i);
                if (!entry.uid().equals(identity.uid()) || entry.recurrenceId().isEmpty()) continue;
                long original = CalDavEventReader.parseCalendarInstant(
                        events.get(i).event.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid)
                        .toEpochMilli();
                int position = Collections.binarySearch(visible, original);
                // binarySearch returns the index when found, or minus the insertion point minus
                // one, so before is always the number of visible starts earlier than original.
                int before = position >= 0 ? position : -position - 1;
                if (original >= master.event.getStartEpochMillis() && before == count) candidates.add(original);
            }
            if (candidates.size() != 1) throw invalid();
        } else {
            // With UNTIL the new rule may not also have COUNT. UNTIL must be a date for an all-day
            // series and a UTC date-time otherwise.
            String until = next.getOrDefault("UNTIL", "");
            if (next.containsKey("COUNT") || (master.event.isAllDay() ?
                    !until.matches("[0-9]{8}") : !until.matches("[0-9]{8}T[0-9]{6}Z"))) throw invalid();
            var inclusive = CalDavEventReader.parseCalendarInstant(until, zone).orElseThrow(CalendarFileCodec::invalid);
            // UNTIL is inclusive, so the boundary is the next local day start for an all-day
            // series and one second later for a timed one; UNTIL at t gives t plus 1000
            // milliseconds.
            boundary = master.event.isAllDay() ? inclusive.atZone(zone).plusDays(1).toInstant().toEpochMilli() :
                    Math.addExact(inclusive.toEpochMilli(), 1_000);
            // A rule that already ends may only be shortened, so the new UNTIL must be earlier
            // than the old one.
            if (previous.containsKey("UNTIL") && !inclusive.isBefore(
                    CalDavEventReader.parseCalendarInstant(previous.get("UNTIL"), zone).orElseThrow(CalendarFileCodec::invalid))) {
                throw invalid();
            }
            boolean explicitBoundary = false;
            for (int i = 0; i < identities.size(); i++) {
                var entry = identities.get(i);
                if (entry.uid().equals(identity.uid()) && !entry.recurrenceId().isEmpty() &&
                        CalDavEventReader.parseCalendarInstant(events.get(i).event.getRecurrenceId(), zone)
                                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli() == boundary) {
                    explicitBoundary = true;
                }
            }
            // The boundary must be a visible start or an override's original instant. Otherwise
            // the shortened rule ends between occurrences, and the call throws.
            if (Collections.binarySearch(visible, boundary) < 0 && !explicitBoundary) throw invalid();
        }
        // A boundary at or before the master start would leave nothing before the split.
        if (boundary <= master.event.getStartEpochMillis()) throw invalid();
        // The boundary is passed on as a recurrence id: a date in the master zone for all-day
        // series, a UTC time otherwise.
        String recurrence = master.event.isAllDay() ? DateTimeFormatter.BASIC_ISO_DATE.format(
                Instant.ofEpochMilli(boundary).atZone(zone).toLocalDate()) : UTC.format(Instant.ofEpochMilli(boundary));
        return originalSeriesBoundary(input, identity, recurrence, zone.getId());
    }

    /**
     * Rule parts without end markers and with defaults filled in, so two rules that differ only in
     * how they end compare equal.
     */
    private static Map<String, String> followingRuleShape(Map<String, String> rule) {
        var shape = new HashMap<>(rule);
        shape.remove("COUNT");
        shape.remove("UNTIL");
        shape.putIfAbsent("WKST", "MO");
        shape.putIfAbsent("INTERVAL", "1");
        return shape;
    }

    /**
     * Wraps the VEVENT at eventIndex with all VTIMEZONEs as a standalone calendar for expansion.
     */
    private static String masterExpansionSource(List<Component> components, int eventIndex) {
        var zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + zones +
                components.stream().filter(component -> component.kind.equals("VEVENT")).toList()
                        .get(eventIndex).text + "END:VCALENDAR\r\n";
    }

    /**
     * Computes split data for a series at one occurrence, which must exist as a generated start or
     * as an override.
     */
    public static OriginalSeriesBoundary originalSeriesBoundary(String input, DocumentComponent identity,
                                                                String recurrenceId, String recurrenceZone)
            throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int masterIndex = identities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty() || recurrenceId == null)
            throw invalid();
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        List<FileEvent> parsed = readCalendarObject(components);
        FileEvent master = parsed.get(masterIndex);
        boolean allDay = master.event.isAllDay();
        // A non-recurring master, or an id in the wrong form for its all-day flag, throws.
        if (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank()
                || (allDay ? !recurrenceId.matches("[0-9]{8}")
                : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?"))) throw invalid();
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId boundaryZone = allDay || recurrenceZone == null || recurrenceZone.isBlank()
                ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, boundaryZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        // A boundary before the master start is not part of the series.
        if (start < master.event.getStartEpochMillis()) throw invalid();
        List<PhysicalEvent> spans = physicalEvents(input);
        PhysicalEvent masterSpan = spans.get(masterIndex);
        String physicalMaster = input.substring(masterSpan.start, masterSpan.end);
        String zones = components.stream()
                .filter(c -> c.kind.equals("VTIMEZONE"))
                .map(Component::text)
                .collect(Collectors.joining());
        // positive is the master without EXDATE, so an excluded occurrence still counts as a valid
        // boundary.
        String positive = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones + withoutEventProperties(ICalendarInvitationParser.unfold(physicalMaster),
                Set.of("EXDATE")) + "END:VCALENDAR\r\n";
        List<DocumentComponent> before = new ArrayList<>();
        List<DocumentComponent> following = new ArrayList<>();
        boolean explicit = false;
        // Overrides of the family are sorted by original instant: earlier ones go before, the rest
        // following. explicit notes one that lies exactly at the boundary.
        for (int i = 0; i < identities.size(); ++i) {
            DocumentComponent key = identities.get(i);
            if (!key.uid().equals(identity.uid()) || key.recurrenceId().isEmpty()) continue;
            CalendarEventInfo event = parsed.get(i).event;
            long original = CalDavEventReader.parseCalendarInstant(
                    event.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid)
                    .toEpochMilli();
            (original < start ? before : following).add(key);
            explicit |= original == start;
        }
        if (!explicit && CalDavEventReader.expandLocal(master.event, positive, List.of(), start,
                Math.addExact(start, 1L)).stream().noneMatch(expanded ->
                expanded.getStartEpochMillis() == start)) {
            throw invalid();
        }
        // CalDavEventReader.canExpandRuleBefore decides whether the rule can be counted up to
        // start. If not, the recurrence is reported as unsupported.
        if (!CalDavEventReader.canExpandRuleBefore(master.event, start))
            throw unsupportedRecurrence();
        // Counts only RRULE occurrences from the master start to start, with RDATE and EXDATE left
        // out.
        int generated = CalDavEventReader.expandLocal(master.event, "",
                List.of(), master.event.getStartEpochMillis(), start).size();
        List<OriginalSeriesDatePartition> properties = new ArrayList<>();
        // Each top-level RDATE or EXDATE line is split into tokens before and from start, and its
        // physical text is kept.
        for (PhysicalProperty property : physicalProperties(physicalMaster)) {
            if (property.depth != 1 || !Set.of("RDATE", "EXDATE").contains(
                    property.name.toUpperCase(Locale.ROOT))) continue;
            String name = property.name.toUpperCase(Locale.ROOT);
            List<String> earlier = new ArrayList<>();
            List<String> later = new ArrayList<>();
            for (String token : property.value.split(",", -1)) {
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                                + zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", name, zone, true);
                if (dates.size() != 1) throw invalid();
                (dates.keySet().iterator().next() < start ? earlier : later).add(token);
            }
            properties.add(new OriginalSeriesDatePartition(name, property.header,
                    physicalMaster.substring(property.start, property.end),
                    List.copyOf(earlier), List.copyOf(later)));
        }
        return new OriginalSeriesBoundary(start, generated, List.copyOf(before),
                List.copyOf(following), List.copyOf(properties));
    }

    /**
     * Removes the EXDATE entries that exclude one occurrence from a series master.
     */
    public static String restoreOriginalOccurrence(String input, DocumentComponent identity,
                                                   String recurrenceId,
                                                   String recurrenceZone) throws Exception {
        // The exclusion call only checks. Its result is discarded, and it throws unless the
        // occurrence belongs to the series and the id has a valid form.
        excludeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, true);
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        FileEvent master = readCalendarObject(calendarComponents(input.startsWith("\ufeff")
                ? input.substring(1) : input)).get(index);
        boolean allDay = master.event.isAllDay();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId targetZone = allDay || recurrenceZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(recurrenceZone);
        long target = CalDavEventReader.parseCalendarInstant(recurrenceId, targetZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = input.substring(span.start, span.end);
        List<PhysicalProperty> properties = physicalProperties(component);
        // Lines are edited from last to first so earlier offsets stay valid.
        for (int i = properties.size() - 1; i >= 0; --i) {
            PhysicalProperty property = properties.get(i);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("EXDATE")) continue;
            String timeZone = ICalendarInvitationParser.parameter(property.header, "TZID");
            // A TZID on the EXDATE line is resolved against the document's own zones. Without one,
            // the master zone applies.
            ZoneId zone = timeZone.isBlank()
                    ? masterZone : ICalendarInvitationParser.zone(timeZone, input);
            String type = ICalendarInvitationParser.parameter(property.header, "VALUE");
            List<String> remaining = new ArrayList<>();
            boolean changed = false;
            for (String token : property.value.split(",", -1)) {
                // Every token must match the master's all-day type.
                if (allDay != token.matches("[0-9]{8}")) throw invalid();
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates("EXDATE"
                        + (type.isBlank() ? "" : ";VALUE=" + type) + ":" + token,
                        "EXDATE", zone, true);
                if (dates.size() != 1) throw invalid();
                // All-day tokens match by their literal date, timed tokens by instant, so a UTC
                // token also matches a local recurrence id.
                boolean matches = allDay ? token.equals(recurrenceId)
                        : dates.containsKey(target);
                if (matches) changed = true;
                else remaining.add(token);
            }
            if (!changed) continue;
            // Remaining tokens are written again under the old header, and a line with none left
            // is removed entirely.
            String replacement = remaining.isEmpty() ? "" : fold(new StringBuilder(property.header
                    + ":" + String.join(",", remaining) + "\r\n"));
            // The folded replacement takes the line's original break style.
            if (!replacement.isEmpty() && !property.ending.equals("\r\n"))
                replacement = replacement.replace("\r\n", property.ending);
            component = component.substring(0, property.start)
                    + replacement + component.substring(property.end);
        }
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    /**
     * Marks one stored component as cancelled, provided its sequence still equals
     * expectedSequence.
     */
    public static String cancelOriginalComponent(String input, DocumentComponent identity,
                                                 int expectedSequence, Cancellation cancellation)
            throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        // The cancellation sequence may not be below the expected one, and the stamp must be a UTC
        // date-time.
        if (index < 0 || cancellation.sequence < expectedSequence
                || !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z")) throw invalid();
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        if (readCalendarObject(components).get(index).event.getSequence() != expectedSequence)
            throw invalid();
        PhysicalEvent span = physicalEvents(input).get(index);
        // Only the component's physical span is rewritten.
        String component = cancellationFields(input.substring(span.start, span.end), cancellation);
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    /**
     * Rewrites a component as cancelled. STATUS and the cancel marker are replaced, any earlier
     * owned COMMENT is removed, and a new one is placed right after BEGIN:VEVENT.
     */
    private static String cancellationFields(String raw, Cancellation cancellation) {
        // An empty stamp is allowed here; sequence 5 with an empty stamp gives the marker 5/.
        if (cancellation.sequence < 0 || !cancellation.stamp.isEmpty()
                && !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z")) throw invalid();
        String status = topLevelProperty(ICalendarInvitationParser.unfold(raw), "STATUS");
        // The parameters of an existing STATUS line are kept for the new one.
        String statusName = status == null ? "STATUS"
                : status.substring(0, ICalendarInvitationParser.valueSeparator(status));
        // The old STATUS and marker lines go before new ones are appended, so neither appears
        // twice.
        raw = withoutEventProperties(ICalendarInvitationParser.unfold(raw),
                Set.of("STATUS", "X-MORGA-CANCEL"));
        StringBuilder result = new StringBuilder();
        int depth = 0;
        for (String line : raw.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) ++depth;
            int separator = ICalendarInvitationParser.valueSeparator(line);
            // A top-level COMMENT flagged as a cancellation comment belongs to an earlier
            // cancellation and is dropped, so only the new one remains.
            boolean owned = depth == 1 && separator > 0 && line.substring(0, separator)
                    .split(";", 2)[0].equalsIgnoreCase("COMMENT")
                    && ICalendarInvitationParser.parameter(line.substring(0, separator),
                    "X-MORGA-CANCELLATION").equalsIgnoreCase("TRUE");
            if (!owned) result.append(line).append("\r\n");
            // The fresh COMMENT follows the BEGIN:VEVENT line directly. An empty comment gives an
            // empty value.
            if (depth == 1 && line.equalsIgnoreCase("BEGIN:VEVENT"))
                result.append("COMMENT;X-MORGA-CANCELLATION=TRUE:")
                        .append(originalExportText(cancellation.comment)).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) --depth;
        }
        // STATUS:CANCELLED and the marker sequence/stamp go before END:VEVENT, and the result is
        // folded.
        return fold(new StringBuilder(appendEventProperties(result.toString(),
                statusName + ":CANCELLED\r\nX-MORGA-CANCEL:" + cancellation.sequence
                        + "/" + cancellation.stamp + "\r\n")));
    }

    /** Exports the selected original components; parts sharing a document or UID form one calendar each. */
    public static RawExport exportOriginalDocuments(List<OriginalExportPart> parts) throws Exception {
        // No parts give an empty export with zero events.
        if (parts.isEmpty()) return new RawExport("", 0);
        // parent is a union-find over part indexes, and each index starts as its own root.
        int[] parent = new int[parts.size()];
        Map<List<String>, Integer> documents = new LinkedHashMap<>();
        Map<List<String>, Integer> uids = new LinkedHashMap<>();
        Map<OriginalExportPart, ZoneId> contexts = new HashMap<>();
        for (int i = 0; i < parts.size(); ++i) {
            parent[i] = i;
            OriginalExportPart part = parts.get(i);
            if (part.documentId == null || part.documentId.isBlank()) throw invalid();
            // Each part gets its interpretation zone, or the current context zone when it names
            // none.
            ZoneId context = part.interpretationTimeZone.isEmpty() ? CalendarParsingContext.zone()
                    : requireDefaultTimeZone(part.interpretationTimeZone);
            contexts.put(part, context);
            // Parts that share document and zone are joined, and so are parts selecting the same
            // UID in one zone. A standalone UID counts in place of the component's UID.
            Integer previous = documents.putIfAbsent(List.of(part.documentId, context.getId()), i);
            if (previous != null) parent[exportRoot(parent, i)] = exportRoot(parent, previous);
            for (OriginalExportSelection selected : part.selected) {
                previous = uids.putIfAbsent(List.of(selected.standaloneUid.isEmpty()
                        ? selected.component.uid() : selected.standaloneUid, context.getId()), i);
                if (previous != null) parent[exportRoot(parent, i)] = exportRoot(parent, previous);
            }
        }
        // Groups keep the order of their first part.
        Map<Integer, List<OriginalExportPart>> groups = new LinkedHashMap<>();
        for (int i = 0; i < parts.size(); ++i)
            groups.computeIfAbsent(exportRoot(parent, i), ignored -> new ArrayList<>())
                    .add(parts.get(i));
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (List<OriginalExportPart> group : groups.values()) {
            // Each group is exported with its first part's zone as parsing context.
            RawExport exported = CalendarParsingContext.with(contexts.get(group.get(0)),
                    () -> exportOriginalGroup(group));
            String text = exported.icalendar;
            // Calendars are separated by CRLF, and only the first one keeps a BOM.
            if (result.length() > 0) {
                result.append("\r\n");
                if (text.startsWith("\uFEFF")) text = text.substring(1);
            }
            result.append(text);
            count += exported.eventCount;
        }
        return new RawExport(result.toString(), count);
    }

    /**
     * Finds the root of index with path halving. For parents 0, 0, 1 and index 2, parents[2]
     * becomes 0 and the root 0 is returned.
     */
    private static int exportRoot(int[] parents, int index) {
        while (parents[index] != index) {
            parents[index] = parents[parents[index]];
            index = parents[index];
        }
        return index;
    }

    /**
     * Builds one calendar from a group: the template's text with its events replaced by selected
     * ones, then missing zones and other selections appended.
     */
    private static RawExport exportOriginalGroup(List<OriginalExportPart> group) throws Exception {
        // The first stored part is the template. A group made only of generated parts uses its
        // first part.
        OriginalExportPart template = group.stream().filter(part -> !part.generated)
                .findFirst().orElse(group.get(0));
        String signature = null;
        Map<DocumentComponent, String> selected = new LinkedHashMap<>();
        Map<String, String> zones = new LinkedHashMap<>();
        Map<String, String> zoneSignatures = new LinkedHashMap<>();
        for (OriginalExportPart part : group) {
            List<DocumentComponent> identities = part.generated ? generatedExportComponents(part.text)
                    : originalContainerComponents(part.text);
            List<PhysicalEvent> events = physicalEvents(part.text);
            // Physical and parsed events must pair one to one before identities are mapped to
            // spans.
            if (events.size() != identities.size()) throw invalid();
            Map<DocumentComponent, PhysicalEvent> byIdentity = new HashMap<>();
            for (int i = 0; i < identities.size(); ++i) byIdentity.put(identities.get(i), events.get(i));
            if (!part.generated) {
                // Compare the container content outside its VEVENT and VTIMEZONE components.
                String current = originalExportMetadata(part.text);
                if (signature != null && !signature.equals(current)) throw new IllegalArgumentException(
                        "Die Originalfassungen enthalten widersprüchliche Kalenderdaten. "
                                + "Bitte zuerst den Kalenderkonflikt auflösen.");
                signature = current;
            }
            // A TZID with two different unfolded definitions anywhere in the group throws. Its
            // first raw text is kept.
            for (PhysicalComponent span : physicalComponents(part.text)) {
                if (!span.kind.equals("VTIMEZONE")) continue;
                String raw = part.text.substring(span.start, span.end);
                String canonical = ICalendarInvitationParser.unfold(raw);
                String id = timezoneId(canonical);
                String previous = zoneSignatures.putIfAbsent(id, canonical);
                if (previous != null && !previous.equals(canonical)) throw new IllegalArgumentException(
                        "Die Originalfassungen enthalten widersprüchliche Zeitzonen. "
                                + "Bitte zuerst den Kalenderkonflikt auflösen.");
                zones.putIfAbsent(id, raw);
            }
            for (OriginalExportSelection query : part.selected) {
                PhysicalEvent selectedSpan = byIdentity.get(query.component);
                // Each selection must exist in its part and may be chosen only once per group.
                if (selectedSpan == null || selected.containsKey(query.component)) throw invalid();
                String raw = part.text.substring(selectedSpan.start, selectedSpan.end);
                // Standalone selections lose their identity and recurrence properties and get the
                // new UID. Cancellations pass through cancellationFields. Texts changed this way
                // are folded again.
                if (!query.standaloneUid.isEmpty() || query.cancellation != null) {
                    raw = ICalendarInvitationParser.unfold(raw);
                    if (!query.standaloneUid.isEmpty()) raw = appendEventProperties(withoutEventProperties(
                            raw, Set.of("UID", "RECURRENCE-ID", "RRULE", "RDATE", "EXRULE", "EXDATE")),
                            "UID:" + originalExportText(query.standaloneUid) + "\r\n");
                    if (query.cancellation != null) raw = cancellationFields(raw, query.cancellation);
                    raw = fold(new StringBuilder(raw));
                }
                selected.put(query.component, raw);
            }
        }
        int eventCount = selected.size();
        List<DocumentComponent> templateIdentities = template.generated
                ? generatedExportComponents(template.text) : originalContainerComponents(template.text);
        List<PhysicalEvent> templateEvents = physicalEvents(template.text);
        StringBuilder assembled = new StringBuilder();
        int offset = 0;
        // Template events stay only when selected, each in its own place; the rest are removed.
        for (int i = 0; i < templateEvents.size(); ++i) {
            PhysicalEvent span = templateEvents.get(i);
            String replacement = selected.remove(templateIdentities.get(i));
            assembled.append(template.text, offset, span.start);
            if (replacement != null) assembled.append(replacement);
            offset = span.end;
        }
        String result = assembled.append(template.text, offset, template.text.length()).toString();
        // Zones already in the result are not added again.
        Set<String> knownZones = new HashSet<>();
        for (PhysicalComponent span : physicalComponents(result)) {
            if (span.kind.equals("VTIMEZONE")) knownZones.add(timezoneId(
                    ICalendarInvitationParser.unfold(result.substring(span.start, span.end))));
        }
        StringBuilder additions = new StringBuilder();
        for (Map.Entry<String, String> timezone : zones.entrySet())
            if (knownZones.add(timezone.getKey())) additions.append(timezone.getValue());
        selected.values().forEach(additions::append);
        // Zones and the remaining selections go before the first END:VCALENDAR line.
        Matcher end = Pattern.compile("(?im)^END:VCALENDAR\\r?$").matcher(result);
        if (!end.find()) throw invalid();
        result = result.substring(0, end.start()) + additions + result.substring(end.start());
        List<Component> output = calendarComponents(result.startsWith("\ufeff") ? result.substring(1) : result);
        // The assembled calendar must read back with exactly the selected count and no repeated
        // pair of UID and recurrence id.
        if (eventCount > 0) {
            List<FileEvent> events = readCalendarObject(output);
            if (events.size() != eventCount) throw invalid();
            Set<List<String>> unique = new HashSet<>();
            for (FileEvent event : events)
                if (!unique.add(List.of(event.event.getUid(), event.event.getRecurrenceId())))
                    throw invalid();
        }
        return new RawExport(result, eventCount);
    }

    /**
     * Signature of a stored calendar outside its events and zones: BOM removed, unfolded, blank
     * lines dropped and lines joined with CRLF, so differences only in folding or line breaks do
     * not count as a conflict.
     */
    private static String originalExportMetadata(String text) {
        StringBuilder result = new StringBuilder();
        List<PhysicalComponent> spans = physicalComponents(text);
        int offset = 0;
        for (PhysicalComponent span : spans) {
            if (!span.kind.equals("VEVENT") && !span.kind.equals("VTIMEZONE")) continue;
            result.append(text, offset, span.start);
            offset = span.end;
        }
        String metadata = result.append(text, offset, text.length()).toString();
        metadata = ICalendarInvitationParser.unfold(
                metadata.startsWith("\ufeff") ? metadata.substring(1) : metadata);
        return metadata.lines().filter(line -> !line.isBlank())
                .collect(Collectors.joining("\r\n"));
    }

    /**
     * Escapes text for a property value: backslash first, then line breaks to a literal \n, then
     * semicolons and commas. For example, a;b becomes a\;b.
     */
    private static String originalExportText(String value) {
        return value.replace("\\", "\\\\").replace("\r\n", "\n").replace('\r', '\n')
                .replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,");
    }

    /**
     * VEVENT spans of the raw text, in document order.
     */
    private static List<PhysicalEvent> physicalEvents(String input) {
        return physicalComponents(input).stream().filter(component -> component.kind.equals("VEVENT"))
                .map(component -> new PhysicalEvent(component.start, component.end)).toList();
    }

    /**
     * Scans raw lines of any break style and records the components directly inside VCALENDAR,
     * with offsets into input.
     */
    private static List<PhysicalComponent> physicalComponents(String input) {
        List<PhysicalComponent> result = new ArrayList<>();
        int depth = 0;
        int start = -1;
        String kind = null;
        for (int offset = 0; offset < input.length();) {
            int newline = offset;
            while (newline < input.length() && input.charAt(newline) != '\r'
                    && input.charAt(newline) != '\n') ++newline;
            int end = newline;
            if (end < input.length() && input.charAt(end++) == '\r' && end < input.length()
                    && input.charAt(end) == '\n') ++end;
            String line = input.substring(offset, newline);
            // A BOM before the first line is ignored when reading names, but offsets still count
            // it.
            if (offset == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
            // Continuation lines are skipped, so a BEGIN or END counts only at the start of its
            // own line.
            if (line.startsWith(" ") || line.startsWith("\t")) {
                offset = end;
                continue;
            }
            String upper = line.toUpperCase(Locale.ROOT);
            // A BEGIN at depth 1 starts a top-level component. Deeper BEGINs only raise the depth.
            if (upper.startsWith("BEGIN:")) {
                if (depth == 1) {
                    start = offset;
                    kind = upper.substring(6);
                }
                ++depth;
            } else if (upper.startsWith("END:")) {
                // The matching END at depth 2 closes the component. An END there without a
                // recorded start throws.
                if (depth == 2) {
                    if (start < 0) throw invalid();
                    result.add(new PhysicalComponent(kind, start, end));
                    start = -1;
                }
                --depth;
            }
            offset = end;
        }
        return result;
    }

    /**
     * Inserts the generated zones that updated refers to and input lacks.
     */
    private static String addRequiredTimezones(String input, String updated, Map<String, String> generated) {
        String source = input.startsWith("\uFEFF") ? input.substring(1) : input;
        Set<String> existing = calendarComponents(source).stream()
                .filter(component -> component.kind.equals("VTIMEZONE"))
                .map(component -> timezoneId(component.text))
                .collect(Collectors.toSet());
        HashSet<String> used = new HashSet<>();
        // TZID parameters are collected from every unfolded line of the updated component.
        for (String line : ICalendarInvitationParser.unfold(updated).split("\\r\\n")) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator <= 0) {
                continue;
            }
            String zone = ICalendarInvitationParser.parameter(line.substring(0, separator), "TZID");
            if (!zone.isBlank()) {
                used.add(zone);
            }
        }

        // Only add generated VTIMEZONE components that are referenced and not already present.
        StringBuilder added = new StringBuilder();
        for (Map.Entry<String, String> component : generated.entrySet()) {
            // existing.add also stops the same id from being inserted twice.
            if (used.contains(component.getKey()) && existing.add(component.getKey())) {
                added.append(fold(new StringBuilder(component.getValue())));
            }
        }
        if (added.length() == 0) {
            return input;
        }

        // The new definitions go right before the first VEVENT, so they precede every event that
        // may use them.
        int before = physicalEvents(input).get(0).start;
        return input.substring(0, before) + added + input.substring(before);
    }

    /**
     * For timed events outside UTC, renders DTSTART and DTEND with TZID and local time and
     * registers the zone definition. All-day or UTC events return nothing, so the lines from the
     * writer stay.
     */
    private static Map<String, List<String>> originalEditDates(CalendarEventPayload event, Map<String, String> timeZones) {
        LinkedHashMap<String, List<String>> fields = new LinkedHashMap<>();
        if (event.isAllDay()) {
            return fields;
        }
        ZoneId zone = eventZone(event);
        if (zone.getRules().isFixedOffset() && zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC)) {
            return fields;
        }
        String id = registerTimeZone(zone, timeZones);
        fields.put(
                "DTSTART",
                List.of("DTSTART;TZID=" + id + ":"
                        + LOCAL.format(Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone)))
        );
        fields.put(
                "DTEND",
                List.of("DTEND;TZID=" + id + ":"
                        + LOCAL.format(Instant.ofEpochMilli(event.getEndEpochMillis()).atZone(zone)))
        );
        return fields;
    }

    /**
     * Finds the fields that changed between the stored event and the payload by rendering both,
     * then replaces only those fields in the original text. Their parameters and any reminder
     * alarm are kept where possible.
     */
    private static ComponentEdit editComponentFields(
            String timeZoneComponents,
            String original,
            CalendarEventInfo source,
            CalendarEventPayload event,
            boolean updatesInvitation
    ) throws Exception {
        // The stored event is rebuilt as a payload, so both sides go through the same writer and
        // only real differences show.
        CalendarEventPayload oldEvent = new CalendarEventPayload(source.getUid(), source.getTitle(), source.getDescription(), source.getLocation(), source.getStartEpochMillis(), source.getEndEpochMillis(), source.getTimeZoneId(), source.getOrganizer(), source.getAttendees(), source.getOptionalAttendees(), source.getAttendeeStatuses(), source.getSequence(), source.getRecurrenceRule(), source.getReminderMinutes(), source.getAttachments(), "", "", source.isAllDay(), source.getShowAs(), source.getBufferBeforeMinutes(), source.getBufferAfterMinutes());
        CalDavEventWriter writer = new CalDavEventWriter();
        String oldRendered = writer.compose(oldEvent, "");
        String newRendered = writer.compose(event, "");
        Map<String, List<String>> oldFields = eventFields(oldRendered);
        Map<String, List<String>> newFields = eventFields(newRendered);
        // With a fixed edit time, DTSTAMP is that time.
        if (ORIGINAL_EDIT_TIME.get() != null) {
            newFields.put("DTSTAMP", List.of("DTSTAMP:" + UTC.format(originalEditNow())));
        }
        LinkedHashMap<String, String> replacementTimeZones = new LinkedHashMap<>();
        // When both are timed in the same zone, the original DTSTART and DTEND lines are the
        // templates, so a UTC, TZID or floating form is kept.
        if (updatesInvitation && !oldEvent.isAllDay() && !event.isAllDay()
                && oldEvent.getTimeZoneId().equals(event.getTimeZoneId())) {
            Map<String, String> fixedTimeZones = fixedTimezoneOffsets(timeZoneComponents);
            String start = topLevelProperty(original, "DTSTART");
            String end = topLevelProperty(original, "DTEND");
            for (String name : List.of("DTSTART", "DTEND")) {
                // Without DTEND, the DTSTART line is the template for DTEND too.
                String template = name.equals("DTEND") && end != null ? end : start;
                int colon = ICalendarInvitationParser.valueSeparator(template);
                String id = ICalendarInvitationParser.parameter(template.substring(0, colon), "TZID");
                // A fixed-offset TZID maps to its offset zone. Without a TZID the event zone is
                // used.
                ZoneId zone = id.isBlank() ? eventZone(oldEvent) : CalendarTimeZones.resolve(fixedTimeZones.getOrDefault(id, id));
                long old = name.equals("DTSTART") ? oldEvent.getStartEpochMillis() : oldEvent.getEndEpochMillis();
                long edited = name.equals("DTSTART") ? event.getStartEpochMillis() : event.getEndEpochMillis();
                // Old and new values go through the same template, so an unchanged instant gives
                // an equal line and no change is detected.
                oldFields.put(name, List.of(propertyAt(name, template, old, zone, oldEvent.isAllDay())));
                newFields.put(name, List.of(propertyAt(name, template, edited, zone, event.isAllDay())));
            }
        } else if (updatesInvitation) {
            oldFields.putAll(originalEditDates(oldEvent, new LinkedHashMap<>()));
            newFields.putAll(originalEditDates(event, replacementTimeZones));
        }
        Map<String, List<String>> originalFields = eventFields(original);
        HashSet<String> changed = new HashSet<>();
        // Names present in either rendering with different line lists count as changed, so removed
        // fields count too.
        for (String name : newFields.keySet()) {
            if (!Objects.equals(newFields.get(name), oldFields.get(name))) {
                changed.add(name);
            }
        }
        for (String name : oldFields.keySet()) {
            if (!Objects.equals(oldFields.get(name), newFields.get(name))) {
                changed.add(name);
            }
        }
        // BEGIN, END and UID are never rewritten. DTSTAMP, SEQUENCE and LAST-MODIFIED always are.
        changed.removeAll(Set.of("BEGIN", "END", "UID"));
        changed.addAll(Set.of("DTSTAMP", "SEQUENCE", "LAST-MODIFIED"));
        // A date change rewrites DTSTART, DTEND and DURATION together, so an old DURATION cannot
        // remain beside a new DTEND.
        if (changed.contains("DTSTART") || changed.contains("DTEND")) {
            changed.addAll(Set.of("DTSTART", "DTEND", "DURATION"));
        }
        // An explicit STATUS other than TENTATIVE is left alone.
        String originalStatus = propertyValue(topLevelProperty(original, "STATUS"));
        if (!originalStatus.isBlank() && !originalStatus.equalsIgnoreCase("TENTATIVE")) {
            changed.remove("STATUS");
        }
        StringBuilder properties = new StringBuilder();
        // Sorted names give a stable order of the appended lines.
        for (String name : changed.stream().sorted().toList()) {
            // LAST-MODIFIED takes the new DTSTAMP value and keeps the parameters of an existing
            // line.
            if (name.equals("LAST-MODIFIED")) {
                properties.append(mergePropertyParameters(
                        topLevelProperty(original, name),
                        "LAST-MODIFIED:" + propertyValue(newFields.get("DTSTAMP").get(0)),
                        Set.of()
                )).append("\r\n");
                continue;
            }
            for (String line : newFields.getOrDefault(name, List.of())) {
                List<String> originalProperties = originalFields.getOrDefault(name, List.of());
                // The first original line of the same name supplies the parameters. DTEND and
                // DURATION borrow each other's line when one is missing.
                String template = originalProperties.isEmpty() ? null : originalProperties.get(0);
                if (template == null && (name.equals("DTEND") || name.equals("DURATION"))) {
                    List<String> oldEnd = originalFields.getOrDefault(name.equals("DTEND") ? "DURATION" : "DTEND", List.of());
                    if (!oldEnd.isEmpty()) {
                        template = oldEnd.get(0);
                    }
                }
                // For properties that repeat, the template is the original line with the same
                // value, ignoring case.
                if (name.equals("ATTENDEE") || name.equals("ORGANIZER") || name.equals("ATTACH")) {
                    template = originalProperties.stream()
                            .filter(value -> propertyValue(value).equalsIgnoreCase(propertyValue(line)))
                            .findFirst()
                            .orElse(null);
                }
                // Owned parameters come from the rendered line; every other parameter is kept from
                // the template.
                Set<String> owned = switch (name) {
                    case "DTSTART", "DTEND", "DURATION" -> Set.of("TZID", "VALUE");
                    case "X-MORGA-BUFFER-BEFORE", "X-MORGA-BUFFER-AFTER" -> Set.of("VALUE");
                    case "ATTENDEE" -> Set.of("ROLE", "PARTSTAT");
                    case "ATTACH" -> Set.of("ENCODING", "VALUE", "FMTTYPE", "FILENAME");
                    default -> Set.of();
                };
                // An attendee line that is unchanged from the old rendering keeps its original
                // text, for example with its stored PARTSTAT.
                if (name.equals("ATTENDEE") && template != null
                        && oldFields.getOrDefault(name, List.of()).contains(line)) {
                    properties.append(template).append("\r\n");
                    continue;
                }
                properties.append(mergePropertyParameters(template, line, owned)).append("\r\n");
            }
            // Matching is by raw value against the stored event's attachment data, so an
            // attachment the payload dropped counts as represented and is not kept.
            if (name.equals("ATTACH")) {
                // Keep original attachments that the edited event does not represent.
                List<String> represented = source.getAttachments().stream()
                        .map(CalendarAttachmentData::getBase64Data)
                        .toList();
                for (String value : originalFields.getOrDefault(name, List.of())) {
                    if (!represented.contains(propertyValue(value))) {
                        properties.append(value).append("\r\n");
                    }
                }
            }
        }
        // Changed properties are removed and their rebuilt lines inserted before END:VEVENT. Alarm
        // lines at depth two stay untouched.
        String withoutEventFields = withoutEventProperties(original, changed);
        String withFields = appendEventProperties(withoutEventFields, properties.toString());
        // Unchanged reminders leave the alarms as they were.
        if (Objects.equals(source.getReminderMinutes(), event.getReminderMinutes())) {
            return new ComponentEdit(withFields, replacementTimeZones);
        }

        List<String> alarms = eventAlarms(original);
        String alarmTemplate = null;
        String remainingEvent = original;
        // Each alarm is parsed together with the event minus all alarms, to see which reminder
        // minutes it yields.
        for (String alarm : alarms) {
            remainingEvent = remainingEvent.replace(alarm, "");
        }
        for (String alarm : alarms) {
            CalendarInvitation parsed = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                    + timeZoneComponents + appendEventProperties(remainingEvent, alarm) + "END:VCALENDAR\r\n");
            if (parsed.getReminderMinutes() == null) {
                continue;
            }
            // The template becomes the last alarm that matches the old reminder, or else the first
            // that yields any reminder. Every alarm that yields a reminder is removed from the
            // edited text.
            if (alarmTemplate == null || Objects.equals(parsed.getReminderMinutes(), source.getReminderMinutes())) {
                alarmTemplate = alarm;
            }
            withFields = withFields.replace(alarm, "");
        }
        // With no new reminder, the event keeps no reminder alarms.
        if (event.getReminderMinutes() == null) {
            return new ComponentEdit(withFields, replacementTimeZones);
        }
        // Without a usable template, the writer's alarm for the new payload is added.
        if (alarmTemplate == null) {
            return new ComponentEdit(
                    appendEventProperties(withFields, String.join("", eventAlarms(newRendered))),
                    replacementTimeZones
            );
        }

        // Reuse the original alarm and replace only its trigger.
        String editedAlarm = withoutEventProperties(alarmTemplate, Set.of("TRIGGER"));
        // The TRIGGER goes before END:VALARM and keeps the old trigger's parameters. Negative
        // minutes are clamped, so -5 gives -PT0M and 15 gives -PT15M.
        int end = editedAlarm.toUpperCase(Locale.ROOT).lastIndexOf("END:VALARM");
        String trigger = mergePropertyParameters(
                topLevelProperty(alarmTemplate, "TRIGGER"),
                "TRIGGER:-PT" + Math.max(0, event.getReminderMinutes()) + "M",
                Set.of()
        );
        editedAlarm = new StringBuilder(editedAlarm).insert(end, trigger + "\r\n").toString();
        return new ComponentEdit(appendEventProperties(withFields, editedAlarm), replacementTimeZones);
    }

    /**
     * Top-level property lines of the first VEVENT, keyed by upper-cased name. Each name lists its
     * full unfolded lines in order, and reading stops at that VEVENT's END.
     */
    private static Map<String, List<String>> eventFields(String calendar) {
        LinkedHashMap<String, List<String>> fields = new LinkedHashMap<>();
        int eventDepth = 0;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\\r\\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                eventDepth = 1;
            } else if (eventDepth == 0) {
                continue;
            } else if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                eventDepth++;
            } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
                eventDepth--;
                if (eventDepth == 0) {
                    return fields;
                }
            } else if (eventDepth == 1) {
                String name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
                fields.computeIfAbsent(name, ignored -> new ArrayList<>()).add(line);
            }
        }
        return fields;
    }

    /**
     * The value after the separator, or empty for a null line.
     */
    private static String propertyValue(String line) {
        return line == null ? "" : line.substring(ICalendarInvitationParser.valueSeparator(line) + 1);
    }

    /**
     * Combines parameters: the original's, minus owned ones, then the edited line's parameters not
     * already present, with the edited name and value. Original DTSTART;TZID=A;X-P=1:v and edited
     * DTSTART;TZID=B:w with TZID owned give DTSTART;X-P=1;TZID=B:w.
     */
    private static String mergePropertyParameters(String original, String edited, Set<String> ownedParameters) {
        if (original == null) {
            return edited;
        }
        List<String> originalParameters = propertyParameters(original);
        List<String> editedParameters = propertyParameters(edited);
        originalParameters.removeIf(parameter -> ownedParameters.contains(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT)));
        HashSet<String> names = new HashSet<>();
        originalParameters.forEach(parameter -> names.add(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT)));
        for (String parameter : editedParameters) {
            if (names.add(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT))) {
                originalParameters.add(parameter);
            }
        }
        String name = edited.substring(0, ICalendarInvitationParser.valueSeparator(edited)).split(";", 2)[0];
        return name + (originalParameters.isEmpty() ? "" : ";" + String.join(";", originalParameters)) + ":" + propertyValue(edited);
    }

    /**
     * Splits a header on semicolons outside double quotes and skips the property name.
     * NAME;CN="a;b";X=1 gives CN="a;b" and X=1.
     */
    private static List<String> propertyParameters(String line) {
        String left = line.substring(0, ICalendarInvitationParser.valueSeparator(line));
        ArrayList<String> parameters = new ArrayList<>();
        int start = -1;
        boolean quoted = false;
        for (int i = 0; i <= left.length(); i++) {
            char next = i == left.length() ? ';' : left.charAt(i);
            if (next == '"') {
                quoted = !quoted;
            }
            if (next == ';' && !quoted) {
                if (start >= 0) {
                    parameters.add(left.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parameters;
    }

    /**
     * VALARM blocks directly inside the first VEVENT, unfolded and with CRLF endings.
     */
    private static List<String> eventAlarms(String calendar) {
        ArrayList<String> alarms = new ArrayList<>();
        int depth = 0;
        StringBuilder alarm = null;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\\r\\n")) {
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                    depth = 1;
                }
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) {
                    alarm = new StringBuilder();
                }
                depth++;
            }
            // Every line inside an open alarm is copied, including nested blocks and the alarm's
            // own BEGIN and END lines.
            if (alarm != null) {
                alarm.append(line).append("\r\n");
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                depth--;
                // Leaving the first VEVENT ends the scan, so later events are not searched.
                if (depth == 0) {
                    break;
                }
                if (depth == 1 && line.equalsIgnoreCase("END:VALARM") && alarm != null) {
                    alarms.add(alarm.toString());
                    alarm = null;
                }
            }
        }
        return alarms;
    }

    /**
     * Date properties whose TZID readEvent maps to fixed-offset ids.
     */
    private static final Set<String> TIMEZONE_PROPERTIES = Set.of("DTSTART", "DTEND", "RECURRENCE-ID", "RDATE", "EXDATE");

    /**
     * input must contain exactly one VCALENDAR.
     */
    private static List<Component> calendarComponents(String input) {
        List<List<Component>> calendars = calendarObjects(input);
        if (calendars.size() != 1) {
            throw invalid();
        }
        return calendars.get(0);
    }

    /**
     * Parses unfolded lines into calendars of top-level components and checks their nesting and
     * version line.
     */
    private static List<List<Component>> calendarObjects(String input) {
        ArrayDeque<String> stack = new ArrayDeque<>();
        ArrayList<List<Component>> calendars = new ArrayList<>();
        ArrayList<Component> components = new ArrayList<>();
        StringBuilder component = new StringBuilder();
        boolean version = false;
        for (String line : ICalendarInvitationParser.unfold(input).split("\\r\\n")) {
            if (line.isBlank()) {
                continue;
            }
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                String kind = upper.substring(6);
                if (stack.isEmpty()) {
                    // The first BEGIN must be VCALENDAR. VCALENDAR may not nest, and VEVENT may
                    // only sit directly inside it.
                    if (!kind.equals("VCALENDAR")) {
                        throw invalid();
                    }
                    version = false;
                } else if (kind.equals("VCALENDAR") || (kind.equals("VEVENT") && stack.size() != 1)) {
                    throw invalid();
                }
                // A component that starts at top level resets the buffer.
                if (stack.size() == 1) {
                    component.setLength(0);
                }
                stack.push(kind);
            }
            // A line outside any calendar throws.
            if (stack.isEmpty()) {
                throw invalid();
            }
            // VERSION:2.0 must appear among each calendar's own properties.
            if (stack.size() == 1 && upper.equals("VERSION:2.0")) {
                version = true;
            }
            // Lines inside components are buffered, their BEGIN and END lines included.
            if (stack.size() > 1) {
                component.append(line).append("\r\n");
            }
            if (upper.startsWith("END:")) {
                String kind = stack.pop();
                // An END must close the innermost open component.
                if (!kind.equals(upper.substring(4))) {
                    throw invalid();
                }
                if (stack.size() == 1) {
                    components.add(new Component(kind, component.toString()));
                }
                if (stack.isEmpty()) {
                    if (!version) {
                        throw invalid();
                    }
                    // Each finished calendar gets an immutable copy, and the list is cleared for
                    // the next one.
                    calendars.add(List.copyOf(components));
                    components.clear();
                }
            }
        }
        // Open components left at the end, or no calendar at all, throw.
        if (!stack.isEmpty() || calendars.isEmpty()) {
            throw invalid();
        }
        return calendars;
    }

    /**
     * TZID of a VTIMEZONE, taken from its first top-level non-blank TZID line without parameters
     * and unescaped. With none, the call throws.
     */
    private static String timezoneId(String component) {
        int depth = 0;
        for (String line : component.split("\\r\\n")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                depth++;
            } else if (upper.startsWith("END:")) {
                depth--;
            } else if (depth == 1 && upper.startsWith("TZID:") && !line.substring(5).isBlank()) {
                return ICalendarInvitationParser.unescape(line.substring(5));
            }
        }
        throw invalid();
    }

    /**
     * Merges without a confirmed organizer change.
     */
    static String mergeInvitationOccurrence(String existing, String incoming) throws Exception {
        return mergeInvitationOccurrence(existing, incoming, null);
    }

    /**
     * Merges a received override into a stored series. It replaces the stored override of the same
     * occurrence or appends a new one.
     */
    static String mergeInvitationOccurrence(String existing, String incoming, String confirmedOrganizerChange) throws Exception {
        // The confirmation token must match the current pair of texts, so a change after the
        // conflict was reported invalidates the confirmation.
        if (confirmedOrganizerChange != null && !confirmedOrganizerChange.equals(organizerConfirmation(existing, incoming))) {
            throw new IllegalArgumentException("Die Einladung oder der Kalendertermin hat sich geändert. Bitte prüfe die Einladung erneut.");
        }
        List<Component> components = calendarComponents(existing);
        List<Component> newComponents = calendarComponents(incoming);
        // The incoming calendar must hold exactly one VEVENT, and it must be an override with an
        // organizer.
        List<Component> exceptions = newComponents.stream().filter(candidate -> candidate.kind().equals("VEVENT")).toList();
        if (exceptions.size() != 1) {
            throw invalid();
        }
        Component replacement = exceptions.get(0);
        CalendarInvitation invitation = ICalendarInvitationParser.parse("""
                BEGIN:VCALENDAR\r
                VERSION:2.0\r
                PRODID:-//MOrga//Calendar//DE\r
                """ + replacement.text + "END:VCALENDAR\r\n");
        if (invitation.getRecurrenceId().isBlank() || invitation.getOrganizer().isBlank()) {
            throw invalid();
        }
        String oldComponent = null;
        boolean matched = false;
        // ORGANIZER may sit on the master or only on RECURRENCE-ID exceptions; both belong to this series.
        boolean organizerVerifiedByMaster = false;
        boolean occurrenceInheritsOrganizer = false;
        boolean foundSeries = false;
        LinkedHashMap<String, StoredOrganizer> siblingOrganizers = new LinkedHashMap<>();
        LinkedHashMap<String, StoredOrganizer> matchingOrganizers = new LinkedHashMap<>();
        String invitationZone = recurrenceZone(replacement, invitation);
        // Each family member's organizer goes into the matching group when the member is the
        // master or the same occurrence, and into the sibling group otherwise. Keys are lower-case
        // addresses.
        for (Component component : components) {
            if (!component.kind().equals("VEVENT")) {
                continue;
            }
            CalendarInvitation current = ICalendarInvitationParser.parse("""
                    BEGIN:VCALENDAR\r
                    VERSION:2.0\r
                    PRODID:-//MOrga//Calendar//DE\r
                    """ + component.text + "END:VCALENDAR\r\n");
            if (current.getUid().equals(invitation.getUid())) {
                foundSeries = true;
                boolean sameOccurrence = CalendarMailDavService.sameRecurrence(
                        current.getRecurrenceId(), recurrenceZone(component, current),
                        invitation.getRecurrenceId(), invitationZone);
                boolean master = current.getRecurrenceId().isBlank();
                String organizer = current.getOrganizer();
                if (!organizer.isBlank()) {
                    LinkedHashMap<String, StoredOrganizer> organizers = sameOccurrence || master
                            ? matchingOrganizers : siblingOrganizers;
                    organizers.putIfAbsent(organizer.toLowerCase(Locale.ROOT),
                            new StoredOrganizer(organizer, topLevelProperty(component.text, "ORGANIZER")));
                }
                if (sameOccurrence || master) {
                    // A same-occurrence override without organizer inherits one, which needs a
                    // master to confirm it. A master without organizer throws.
                    if (sameOccurrence && organizer.isBlank()) {
                        occurrenceInheritsOrganizer = true;
                    } else if (master && organizer.isBlank()) {
                        throw invitationOrganizerMismatch();
                    }
                    if (master) {
                        organizerVerifiedByMaster = true;
                    }
                    matched = true;
                    // A newer stored sequence stops the merge.
                    if (current.getSequence() > invitation.getSequence()) {
                        throw new IllegalArgumentException("Im Kalender liegt bereits eine neuere Version dieses Termins.");
                    }
                    if (sameOccurrence) {
                        // Two stored components for the same occurrence throw.
                        if (oldComponent != null) {
                            throw invalid();
                        }
                        oldComponent = component.text;
                    }
                }
            }
        }
        if (!foundSeries) {
            throw new IllegalArgumentException("Die geladene CalDAV-Ressource enthält die Serie zur Einladung nicht.");
        }
        if (occurrenceInheritsOrganizer && !organizerVerifiedByMaster) {
            throw invitationOrganizerMismatch();
        }
        // The organizer is confirmed by the matching group when any component matched, and by the
        // siblings otherwise. There must be exactly one address.
        LinkedHashMap<String, StoredOrganizer> organizers = matched ? matchingOrganizers : siblingOrganizers;
        if (organizers.isEmpty()) {
            throw new IllegalArgumentException("Der Organisator der gespeicherten CalDAV-Serie lässt sich für dieses Vorkommen nicht bestätigen.");
        }
        if (organizers.size() > 1) {
            throw new IllegalArgumentException("Für die gespeicherte CalDAV-Serie gibt es mehrere abweichende Organisator-Adressen.");
        }
        StoredOrganizer storedOrganizer = organizers.values().iterator().next();
        String replacementText = replacement.text;
        // A different address throws a conflict carrying the confirmation token, unless the change
        // is confirmed. Once confirmed, the stored ORGANIZER line replaces the incoming one.
        if (!storedOrganizer.address.equalsIgnoreCase(invitation.getOrganizer())) {
            if (confirmedOrganizerChange == null) {
                throw new CalendarOrganizerConflict(storedOrganizer.address, invitation.getOrganizer(),
                        organizerConfirmation(existing, incoming));
            }
            if (storedOrganizer.property == null) {
                throw invalid();
            }
            replacementText = appendEventProperties(
                    withoutEventProperties(replacementText, Set.of("ORGANIZER")),
                    storedOrganizer.property + "\r\n");
        }
        // The stored text is unfolded with blank lines removed, so unfolded component texts can be
        // replaced by plain string match.
        String stored = ICalendarInvitationParser.unfold(existing).replaceAll("(?m)^\\r\\n", "");
        if (oldComponent != null) {
            stored = stored.replace(oldComponent, replacementText);
        }
        HashSet<String> knownZones = new HashSet<>();
        for (Component component : components) {
            if (component.kind().equals("VTIMEZONE")) {
                knownZones.add(timezoneId(component.text));
            }
        }
        StringBuilder added = new StringBuilder();
        // Incoming zones with new ids are added, and the override itself too when it replaces
        // nothing.
        for (Component component : newComponents) {
            if (component.kind().equals("VTIMEZONE") && knownZones.add(timezoneId(component.text))) {
                added.append(component.text);
            }
        }
        if (oldComponent == null) {
            added.append(replacementText);
        }
        // Additions go before the last END:VCALENDAR, and the whole text is folded.
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return fold(new StringBuilder(stored).insert(end, added));
    }

    /**
     * Token binding the two texts: SHA-256 over the SHA-256 of the incoming bytes followed by the
     * existing bytes, written as hexadecimal without leading zeros.
     */
    private static String organizerConfirmation(String existing, String incoming) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] incomingHash = digest.digest(incoming.getBytes(StandardCharsets.UTF_8));
        digest.update(incomingHash);
        return new BigInteger(1, digest.digest(existing.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    /**
     * TZID of the component's RECURRENCE-ID, or the event zone when it has none.
     */
    private static String recurrenceZone(Component component, CalendarInvitation event) {
        String property = topLevelProperty(component.text, "RECURRENCE-ID");
        if (property == null) {
            return event.getTimeZoneId();
        }
        int separator = ICalendarInvitationParser.valueSeparator(property);
        if (separator < 0) {
            return event.getTimeZoneId();
        }
        String zone = ICalendarInvitationParser.parameter(property.substring(0, separator), "TZID");
        return zone.isBlank() ? event.getTimeZoneId() : zone;
    }

    private static IllegalArgumentException invitationOrganizerMismatch() {
        return new IllegalArgumentException("Die Einladung stammt von einem anderen Organisator als der Kalendertermin.");
    }

    /**
     * Moves or removes one occurrence of a series without attendees, after checking the expected
     * start and end.
     */
    static OccurrenceEdit editOccurrence(String input, String uid, String recurrenceId, String zone,
            long expectedStart, long expectedEnd, Long newStart, Long newEnd) throws Exception {
        // A blank id, only one of the two new bounds, or an end before the start throws.
        if (recurrenceId.isBlank() || (newStart == null) != (newEnd == null)
                || (newStart != null && newEnd < newStart)) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input).stream()
                .filter(component -> component.kind().equals("VEVENT")).toList();
        List<FileEvent> events = read(input);
        int masterIndex = -1;
        int exceptionIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            // Every event must belong to this UID and have no attendees.
            if (!event.getUid().equals(uid) || !event.getAttendees().isEmpty()) {
                throw invalid();
            }
            String identity = event.getRecurrenceId();
            if (identity.isBlank()) {
                if (masterIndex >= 0) {
                    throw invalid();
                }
                masterIndex = i;
            } else if (CalendarMailDavService.sameRecurrence(identity, event.getTimeZoneId(), recurrenceId, zone)) {
                if (exceptionIndex >= 0) {
                    throw invalid();
                }
                exceptionIndex = i;
            }
        }
        if (masterIndex < 0) {
            throw invalid();
        }
        FileEvent master = events.get(masterIndex);
        if (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank()) {
            throw invalid();
        }
        CalendarEventInfo current;
        if (exceptionIndex >= 0) {
            current = events.get(exceptionIndex).event;
        } else {
            // Without an override, the occurrence is expanded from the master in a one-millisecond
            // window at expectedStart and must also match the recurrence id.
            List<CalendarEventInfo> matches = CalDavEventReader.expandLocal(
                            master.event, master.recurrenceProperties, List.of(), expectedStart,
                            Math.addExact(expectedStart, 1L)).stream()
                    .filter(candidate -> candidate.getStartEpochMillis() == expectedStart
                            && CalendarMailDavService.sameRecurrence(
                                    candidate.getRecurrenceId(), candidate.getTimeZoneId(),
                                    recurrenceId, zone))
                    .toList();
            if (matches.size() != 1) {
                throw invalid();
            }
            current = matches.get(0);
        }
        // The current bounds must equal the expected ones, and neither the occurrence nor the
        // master may be cancelled.
        if (current.getStartEpochMillis() != expectedStart || current.getEndEpochMillis() != expectedEnd
                || current.isCancelled() || master.event.isCancelled()) {
            throw invalid();
        }
        String masterText = components.get(masterIndex).text;
        String originalStart = topLevelProperty(masterText, "DTSTART");
        if (originalStart == null) {
            throw invalid();
        }
        ZoneId seriesZone = CalendarDates.zoneOrLocal(master.event.getTimeZoneId());
        // The recurrence line copies the master's DTSTART form at the occurrence's original
        // instant.
        long identity = CalendarMailDavService.occurrenceEpoch(recurrenceId, zone);
        String recurrenceLine = propertyAt("RECURRENCE-ID", originalStart, identity, seriesZone,
                master.event.isAllDay());
        String existingException = exceptionIndex >= 0 ? components.get(exceptionIndex).text : null;
        // Unfolded text without blank lines lets component texts be replaced by string match.
        String stored = ICalendarInvitationParser.unfold(input).replaceAll("(?m)^\r\n", "");
        // The new sequence is one above the larger of master and occurrence, so master 2 and
        // override 5 give 6. Overflow throws.
        int sequence = Math.addExact(Math.max(master.event.getSequence(), current.getSequence()), 1);
        // Deleting turns the recurrence line into an EXDATE, adds it only when not already
        // present, and removes any override.
        if (newStart == null) {
            String exclusion = "EXDATE" + recurrenceLine.substring("RECURRENCE-ID".length());
            if (masterText.lines().noneMatch(exclusion::equals)) {
                stored = stored.replace(masterText, appendEventProperties(masterText, exclusion + "\r\n"));
            }
            if (existingException != null) {
                stored = stored.replace(existingException, "");
            }
        } else {
            // Moving uses an existing override or else the master as template, with dates written
            // in the occurrence's zone.
            String template = existingException == null ? masterText : existingException;
            String templateStart = topLevelProperty(template, "DTSTART");
            if (templateStart == null) {
                throw invalid();
            }
            ZoneId eventZone = CalendarDates.zoneOrLocal(current.getTimeZoneId());
            String dates = propertyAt("DTSTART", templateStart, newStart, eventZone, current.isAllDay())
                    + "\r\n" + propertyAt("DTEND", templateStart, newEnd, eventZone, current.isAllDay()) + "\r\n";
            // Dates, recurrence, stamp and sequence properties are replaced by the new dates,
            // recurrence id, edit stamp and sequence.
            String override = withoutEventProperties(template, Set.of("DTSTART", "DTEND", "DURATION",
                    "RRULE", "RDATE", "EXRULE", "EXDATE", "RECURRENCE-ID", "DTSTAMP", "LAST-MODIFIED", "SEQUENCE"));
            override = appendEventProperties(override, dates + recurrenceLine
                    + "\r\nDTSTAMP:" + UTC.format(originalEditNow()) + "\r\nSEQUENCE:" + sequence + "\r\n");
            if (existingException != null) {
                stored = stored.replace(existingException, override);
            } else {
                int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
                stored = new StringBuilder(stored).insert(end, override).toString();
            }
        }
        // The whole stored text is folded again.
        return new OccurrenceEdit(fold(new StringBuilder(stored)), sequence);
    }

    /**
     * Adds an override copy of the master for the occurrence named by a mail signal. When that
     * cannot apply, the input comes back unchanged.
     */
    static String addMailOccurrence(String input, CalendarInvitation signal) throws Exception {
        List<FileEvent> events = read(input);
        int masterIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            if (event.getUid().equals(signal.getUid()) && event.getRecurrenceId().isBlank()) {
                // Two masters for the UID throw.
                if (masterIndex >= 0) {
                    throw invalid();
                }
                masterIndex = i;
            }
        }
        if (masterIndex < 0) {
            return input;
        }
        FileEvent master = events.get(masterIndex);
        if (master.event.isCancelled() || (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank())) {
            return input;
        }
        String identity = signal.getRecurrenceId();
        boolean allDay = master.event.isAllDay();
        // An eight-character id fits only an all-day series.
        if (identity.length() == 8 != allDay) {
            return input;
        }
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String identityZone = CalendarMailDavService.recurrenceTimeZone(signal);
        ZoneId inputZone = allDay || identityZone.isBlank() ? zone : CalendarTimeZones.resolve(identityZone);
        Optional<Instant> parsed = CalDavEventReader.parseCalendarInstant(identity, inputZone);
        if (parsed.isEmpty()) {
            return input;
        }
        long start = parsed.get().toEpochMilli();
        // The occurrence must be generated at exactly start.
        CalendarEventInfo occurrence = CalDavEventReader.expandLocal(master.event, master.recurrenceProperties,
                        List.of(), start, start + 1).stream()
                .filter(candidate -> candidate.getStartEpochMillis() == start)
                .findFirst().orElse(null);
        if (occurrence == null) {
            return input;
        }
        List<Component> components = calendarComponents(input).stream()
                .filter(component -> component.kind().equals("VEVENT")).toList();
        String template = components.get(masterIndex).text;
        String originalStart = topLevelProperty(template, "DTSTART");
        if (originalStart == null) {
            throw invalid();
        }
        String dates = propertyAt("DTSTART", originalStart, start, zone, allDay) + "\r\n"
                + propertyAt("DTEND", originalStart, occurrence.getEndEpochMillis(), zone, allDay) + "\r\n"
                + propertyAt("RECURRENCE-ID", originalStart, start, zone, allDay) + "\r\n";
        // The override copies the master without dates and recurrence properties, and its dates
        // follow the master's DTSTART form.
        String override = withoutEventProperties(template,
                Set.of("DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE", "RECURRENCE-ID"));
        String stored = ICalendarInvitationParser.unfold(input);
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        // Inserted before the last END:VCALENDAR. The result stays unfolded.
        return new StringBuilder(stored).insert(end, appendEventProperties(override, dates)).toString();
    }

    /**
     * First line at depth 1 with that name. Lines are split on CRLF only, so callers pass unfolded
     * text.
     */
    private static String topLevelProperty(String component, String name) {
        int depth = 0;
        for (String line : component.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
            } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
                depth--;
            } else if (depth == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase(name)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Drops depth-1 lines whose upper-cased name is in names, keeping BEGIN and END lines. Every
     * kept line ends with CRLF.
     */
    private static String withoutEventProperties(String component, Set<String> names) {
        int depth = 0;
        StringBuilder result = new StringBuilder();
        for (String line : component.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                depth--;
            }
            if (depth != 1 || !names.contains(line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT))) {
                result.append(line).append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Inserts before the last END:VEVENT. The uppercase copy has equal length, so its index fits.
     */
    private static String appendEventProperties(String component, String properties) {
        int end = component.toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        return new StringBuilder(component).insert(end, properties).toString();
    }

    /**
     * All-day gives a DATE in zone. A template ending in Z gives UTC. Otherwise the result is a
     * local time in zone under the template's TZID name, quoted and caret-escaped, or floating
     * when the template has no TZID.
     */
    private static String propertyAt(String name, String template, long epoch, ZoneId zone, boolean allDay) {
        Instant instant = Instant.ofEpochMilli(epoch);
        if (allDay) {
            return name + ";VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate());
        }
        if (template.endsWith("Z")) {
            return name + ":" + UTC.format(instant);
        }
        String tzid = ICalendarInvitationParser.parameter(
                template.substring(0, ICalendarInvitationParser.valueSeparator(template)), "TZID");
        String parameter = tzid.isBlank() ? ""
                : ";TZID=\"" + tzid.replace("^", "^^").replace("\"", "^'").replace("\n", "^n") + "\"";
        return name + parameter + ":" + LOCAL.format(instant.atZone(zone));
    }

    /**
     * Returns the offset id when every STANDARD and DAYLIGHT block has a local DTSTART and equal
     * TZOFFSETFROM and TZOFFSETTO, with one value across all blocks; anything else gives null. For
     * example +0200 gives +0200 and +0000 gives Z.
     */
    private static String fixedTimezoneOffset(String component) {
        int depth = 0;
        String offset = null;
        String from = null;
        String to = null;
        boolean hasStart = false;
        for (String line : component.split("\\r\\n")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                if (++depth == 2) {
                    // Any other kind of sub-component makes the zone count as not fixed.
                    if (!upper.equals("BEGIN:STANDARD") && !upper.equals("BEGIN:DAYLIGHT")) {
                        return null;
                    }
                    from = to = null;
                    hasStart = false;
                }
                continue;
            }
            if (upper.startsWith("END:")) {
                if (depth-- == 2) {
                    // A block without start, with a changing offset, or differing from earlier
                    // blocks gives null.
                    if (!hasStart || from == null || !from.equals(to) || offset != null && !offset.equals(from)) {
                        return null;
                    }
                    offset = from;
                }
                continue;
            }
            if (depth == 2) {
                if (upper.startsWith("TZOFFSETFROM:") ) {
                    from = line.substring("TZOFFSETFROM:".length());
                }
                if (upper.startsWith("TZOFFSETTO:")) {
                    to = line.substring("TZOFFSETTO:".length());
                }
                if (upper.startsWith("DTSTART:")) {
                    hasStart = upper.substring("DTSTART:".length()).matches("[0-9]{8}T[0-9]{6}");
                }
            }
        }
        // Offsets need four or six digits. ZoneOffset's id loses its colons here.
        return offset != null && offset.matches("[+-][0-9]{4}([0-9]{2})?")
                ? ZoneOffset.of(offset).getId().replace(":", "") : null;
    }

    /**
     * Rewrites the TZID parameter through mapping. Lines without a TZID, or whose mapping is null,
     * stay as they are.
     */
    private static String mapTimezoneParameter(String line, Function<String, String> mapping) {
        int colon = ICalendarInvitationParser.valueSeparator(line);
        if (colon <= 0) {
            return line;
        }
        String left = line.substring(0, colon);
        String zone = ICalendarInvitationParser.parameter(left, "TZID");
        if (zone.isBlank()) {
            return line;
        }
        String replacement = mapping.apply(zone);
        return replacement == null ? line
                : ICalendarInvitationParser.withParameter(left, "TZID", replacement) + line.substring(colon);
    }

    /** Reassemble stored resources into an export without changing event bodies. */
    static RawExport exportResources(List<String> resources) {
        // Joins resources into one calendar, or into one calendar per resource when the same TZID
        // has different definitions in different resources.
        LinkedHashMap<String, String> timezones = new LinkedHashMap<>();
        ArrayList<String> events = new ArrayList<>();
        ArrayList<ExportCalendar> calendars = new ArrayList<>();
        boolean conflictingTimezones = false;
        for (String resource : resources) {
            List<Component> components = calendarComponents(resource);
            List<String> resourceEvents = components.stream()
                    .filter(part -> part.kind().equals("VEVENT"))
                    .map(Component::text).toList();
            // Each resource must contain at least one event.
            if (resourceEvents.isEmpty()) {
                throw invalid();
            }
            events.addAll(resourceEvents);
            LinkedHashMap<String, String> resourceTimezones = new LinkedHashMap<>();
            for (Component item : components) {
                if (!item.kind().equals("VTIMEZONE")) {
                    continue;
                }
                String timezoneId = timezoneId(item.text());
                String previous = resourceTimezones.putIfAbsent(timezoneId, item.text());
                // Two definitions of one TZID inside a single resource throw.
                if (previous != null && !previous.equals(item.text())) {
                    throw new IllegalArgumentException("Der Export enthält widersprüchliche Definitionen derselben Zeitzone.");
                }
                String commonDefinition = timezones.putIfAbsent(timezoneId, item.text());
                if (commonDefinition != null && !commonDefinition.equals(item.text())) {
                    conflictingTimezones = true;
                }
            }
            calendars.add(new ExportCalendar(resourceTimezones, resourceEvents));
        }
        StringBuilder result = new StringBuilder();
        if (conflictingTimezones) {
            calendars.forEach(calendar -> calendar.appendTo(result));
        } else {
            new ExportCalendar(timezones, events).appendTo(result);
        }
        // The count includes every event of every resource.
        return new RawExport(fold(result), events.size());
    }

    public static List<FileEvent> read(String input) throws Exception {
        return read(input, CalendarParsingContext.zone());
    }

    public static List<FileEvent> read(String input, String defaultTimeZone) throws Exception {
        return read(input, requireDefaultTimeZone(defaultTimeZone));
    }

    /**
     * Null or blank throws. Names that ZoneId.of rejects go to CalendarTimeZones.resolve.
     */
    private static ZoneId requireDefaultTimeZone(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Kalender-Zeitzonenkontext fehlt.");
        }
        try {
            return ZoneId.of(value.trim());
        } catch (DateTimeException unknownId) {
            return CalendarTimeZones.resolve(value);
        }
    }

    /**
     * Unlike calendarComponents, this accepts several calendars. At least one event is needed.
     */
    private static List<FileEvent> read(String input, ZoneId defaultTimeZone) throws Exception {
        ArrayList<FileEvent> events = new ArrayList<>();
        for (List<Component> components : calendarObjects(input)) {
            events.addAll(readCalendarObject(components, defaultTimeZone));
        }
        if (events.isEmpty()) {
            throw invalid();
        }
        return List.copyOf(events);
    }

    /**
     * Wraps VTIMEZONE text in a calendar so fixed offsets can be read. Blank text gives an empty
     * map.
     */
    static Map<String, String> fixedTimezoneOffsets(String timeZoneComponents) {
        if (timeZoneComponents.isBlank()) {
            return Map.of();
        }
        return fixedTimezoneOffsets(calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + timeZoneComponents + "END:VCALENDAR\r\n"));
    }

    /**
     * A TZID that appears twice throws, and only fixed-offset zones enter the map.
     */
    private static Map<String, String> fixedTimezoneOffsets(List<Component> components) {
        HashMap<String, String> fixedOffsets = new HashMap<>();
        HashSet<String> zoneIds = new HashSet<>();
        for (Component item : components) {
            if (!item.kind().equals("VTIMEZONE")) {
                continue;
            }
            String id = timezoneId(item.text());
            if (!zoneIds.add(id)) {
                throw invalid();
            }
            String offset = fixedTimezoneOffset(item.text());
            if (offset != null) {
                fixedOffsets.put(id, offset);
            }
        }
        return fixedOffsets;
    }

    private static List<FileEvent> readCalendarObject(List<Component> components) throws Exception {
        return readCalendarObject(components, CalendarParsingContext.zone());
    }

    /**
     * Reads each VEVENT and normalizes each override's recurrence id against its master.
     */
    private static List<FileEvent> readCalendarObject(List<Component> components,
                                                      ZoneId defaultTimeZone) throws Exception {
        Map<String, String> fixedOffsets = fixedTimezoneOffsets(components);
        ArrayList<FileEvent> events = new ArrayList<>();
        for (Component item : components) {
            if (item.kind().equals("VEVENT")) {
                events.add(readEvent(item.text(), fixedOffsets, defaultTimeZone));
            }
        }
        // The first master per UID is the one used for its overrides.
        HashMap<String, FileEvent> masters = new HashMap<>();
        for (FileEvent item : events) {
            if (item.event.getRecurrenceId().isBlank()) {
                masters.putIfAbsent(item.event.getUid(), item);
            }
        }
        ArrayList<FileEvent> normalized = new ArrayList<>();
        for (FileEvent item : events) {
            CalendarEventInfo event = item.event;
            if (event.getRecurrenceId().isBlank()) {
                normalized.add(item);
                continue;
            }
            FileEvent master = masters.get(event.getUid());
            // An override needs a recurring master of the same UID with the same all-day type.
            if (master == null || master.event.getRecurrenceRule().isBlank()
                    && master.recurrenceProperties.isBlank()) {
                throw invalid();
            }
            if (event.getRecurrenceId().length() == 8 != master.event.isAllDay()) {
                throw invalid();
            }
            // The id is read in its own TZID, or else the master zone, and rewritten as a date or
            // a UTC time.
            ZoneId zone = CalendarTimeZones.resolve(item.recurrenceZone.isBlank()
                    ? master.event.getTimeZoneId()
                    : item.recurrenceZone);
            Instant original = CalDavEventReader.parseCalendarInstant(event.getRecurrenceId(), zone)
                    .orElseThrow(CalendarFileCodec::invalid);
            String recurrenceId = master.event.isAllDay()
                    ? DateTimeFormatter.BASIC_ISO_DATE.format(original.atZone(zone)
                    .toLocalDate())
                    : UTC.format(original);
            normalized.add(new FileEvent(new CalendarEventInfo(event,
                    event.getStartEpochMillis(), event.getEndEpochMillis(), recurrenceId),
                    "", ""));
        }
        return normalized;
    }

    private static FileEvent readEvent(String component, Map<String, String> fixedOffsets)
            throws Exception {
        return readEvent(component, fixedOffsets, CalendarParsingContext.zone());
    }

    /**
     * Checks one VEVENT and reads it with the default zone into a FileEvent that carries its RDATE
     * and EXDATE lines.
     */
    private static FileEvent readEvent(String component, Map<String, String> fixedOffsets,
                                       ZoneId defaultTimeZone) throws Exception {
        // TZIDs of fixed-offset zones on date properties are replaced by offset ids, so a custom
        // zone with a constant +0200 offset is read as +0200.
        if (!fixedOffsets.isEmpty()) {
            StringBuilder normalized = new StringBuilder();
            int depth = 0;
            for (String line : component.split("\\r\\n")) {
                if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                    depth++;
                }
                if (depth == 1 && TIMEZONE_PROPERTIES.contains(
                        line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT))) {
                    line = mapTimezoneParameter(line, fixedOffsets::get);
                }
                normalized.append(line).append("\r\n");
                if (line.regionMatches(true, 0, "END:", 0, 4)) {
                    depth--;
                }
            }
            component = normalized.toString();
        }
        int depth = 0;
        boolean hasStart = false;
        boolean hasEnd = false;
        String recurrenceZone = "";
        StringBuilder recurrenceProperties = new StringBuilder();
        boolean hasRule = false;
        // Lines are split on any line break here.
        for (String line : component.split("\\R")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                depth++;
            } else if (upper.startsWith("END:")) {
                depth--;
            } else if (depth == 1 && !line.isBlank()) {
                int colon = ICalendarInvitationParser.valueSeparator(line);
                if (colon <= 0) {
                    throw invalid();
                }
                String left = line.substring(0, colon);
                String property = left.split(";", 2)[0].toUpperCase(Locale.ROOT);
                // EXRULE, and RECURRENCE-ID with RANGE, are reported as unsupported. A second
                // RRULE throws.
                if (property.equals("EXRULE")) {
                    throw unsupportedRecurrence();
                }
                if (property.equals("RRULE")) {
                    if (hasRule) {
                        throw invalid();
                    }
                    validateRule(line.substring(colon + 1).toUpperCase(Locale.ROOT));
                    hasRule = true;
                }
                if (property.equals("RECURRENCE-ID")) {
                    if (!ICalendarInvitationParser.parameter(left, "RANGE").isBlank()) {
                        throw unsupportedRecurrence();
                    }
                    recurrenceZone = ICalendarInvitationParser.parameter(left, "TZID");
                }
                // RDATE and EXDATE lines are collected raw, and their TZIDs are passed to
                // CalendarTimeZones.resolve.
                if (property.equals("RDATE") || property.equals("EXDATE")) {
                    String zone = ICalendarInvitationParser.parameter(left, "TZID");
                    if (!zone.isBlank()) {
                        CalendarTimeZones.resolve(zone);
                    }
                    recurrenceProperties.append(line).append("\r\n");
                }
                // Exactly one DTSTART and at most one DTEND are allowed.
                if (property.equals("DTSTART") || property.equals("DTEND")) {
                    if (property.equals("DTSTART")) {
                        if (hasStart) {
                            throw invalid();
                        }
                        hasStart = true;
                    } else {
                        if (hasEnd) {
                            throw invalid();
                        }
                        hasEnd = true;
                    }
                    String zone = ICalendarInvitationParser.parameter(left, "TZID");
                    if (!zone.isBlank()) {
                        CalendarTimeZones.resolve(zone);
                    }
                }
            }
        }
        if (!hasStart) {
            throw invalid();
        }
        String wrapper = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + component + "END:VCALENDAR\r\n";
        CalendarInvitation event = ICalendarInvitationParser.parseFileEvent(wrapper,
                defaultTimeZone);
        // An end before the start, or more than 20 attachments, throws.
        if (event.getEndEpochMillis() < event.getStartEpochMillis()
                || event.getAttachments().size() > 20) {
            throw invalid();
        }
        // An override may not carry recurrence properties.
        if (!event.getRecurrenceId().isBlank() && (hasRule || recurrenceProperties.length() != 0)) {
            throw unsupportedRecurrence();
        }
        validateRecurrenceDates(recurrenceProperties.toString(), event);
        return new FileEvent(new CalendarEventInfo(event), recurrenceProperties.toString(),
                recurrenceZone);
    }

    /**
     * Checks every RDATE or EXDATE value. The date form must match all-day, and a period is
     * allowed only on a timed RDATE with VALUE=PERIOD whose end lies after its start.
     */
    private static void validateRecurrenceDates(String properties, CalendarInvitation event) {
        for (String line : properties.split("\\r?\\n")) {
            if (line.isBlank()) {
                continue;
            }
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon <= 0) {
                throw invalid();
            }
            String left = line.substring(0, colon);
            String tzid = ICalendarInvitationParser.parameter(left, "TZID");
            ZoneId zone = CalendarTimeZones.resolve(tzid.isBlank()
                    ? event.getTimeZoneId()
                    : tzid);
            for (String value : line.substring(colon + 1).split(",", -1)) {
                String[] period = value.split("/", 2);
                if (period[0].length() == 8 != event.isAllDay()) {
                    throw invalid();
                }
                Instant start = CalDavEventReader.parseCalendarInstant(period[0], zone)
                        .orElseThrow(CalendarFileCodec::invalid);
                if (period.length == 2) {
                    if (event.isAllDay()
                            || !left.toUpperCase(Locale.ROOT).startsWith("RDATE;")
                            || !"PERIOD".equalsIgnoreCase(
                                    ICalendarInvitationParser.parameter(left, "VALUE"))) {
                        throw invalid();
                    }
                    Instant end = CalDavEventReader.periodEnd(start, period[1], zone);
                    if (end == null || !end.isAfter(start)) {
                        throw invalid();
                    }
                }
            }
        }
    }

    /**
     * Accepts a limited RRULE form: unique non-empty parts, one of four frequencies, allowed BY
     * parts, COUNT or UNTIL but not both, and ranges per part.
     */
    private static void validateRule(String rule) {
        HashMap<String, String> parts = new HashMap<>();
        for (String part : rule.split(";", -1)) {
            String[] fields = part.split("=", 2);
            if (fields.length != 2 || fields[1].isBlank()
                    || parts.putIfAbsent(fields[0], fields[1]) != null) {
                throw invalid();
            }
        }
        // Frequencies other than the four listed are reported as unsupported.
        Set<String> allowed = switch (parts.getOrDefault("FREQ", "")) {
            case "DAILY" -> Set.of("BYMONTH", "BYMONTHDAY", "BYDAY", "BYSETPOS", "WKST");
            case "WEEKLY" -> Set.of("BYMONTH", "BYDAY", "BYSETPOS", "WKST");
            case "MONTHLY" -> Set.of("BYMONTH", "BYDAY", "BYMONTHDAY", "BYSETPOS", "WKST");
            case "YEARLY" -> Set.of("BYMONTH", "BYMONTHDAY", "BYDAY", "BYSETPOS", "WKST");
            default -> throw unsupportedRecurrence();
        };
        for (String key : parts.keySet()) {
            if (!allowed.contains(key)
                    && !Set.of("FREQ", "COUNT", "UNTIL", "INTERVAL").contains(key)) {
                throw unsupportedRecurrence();
            }
        }
        if (parts.containsKey("COUNT") && parts.containsKey("UNTIL")) {
            throw invalid();
        }
        for (String key : List.of("COUNT", "INTERVAL")) {
            // COUNT and INTERVAL run from 1 to 999,999,999 without a leading zero.
            if (parts.containsKey(key) && !parts.get(key).matches("[1-9][0-9]{0,8}")) {
                throw invalid();
            }
        }
        boolean yearly = "YEARLY".equals(parts.get("FREQ"));
        boolean byDay = parts.containsKey("BYDAY");
        boolean byMonthDay = parts.containsKey("BYMONTHDAY");
        // BYSETPOS needs a BYDAY, BYMONTHDAY or BYMONTH to select from.
        if (parts.containsKey("BYSETPOS") && !byDay && !byMonthDay && !parts.containsKey("BYMONTH")) {
            throw unsupportedRecurrence();
        }
        String day = "(?:MO|TU|WE|TH|FR|SA|SU)";
        if (parts.containsKey("WKST") && !parts.get("WKST").matches(day)) {
            throw invalid();
        }
        if (parts.containsKey("BYMONTH")) {
            for (String item : parts.get("BYMONTH").split(",", -1)) {
                if (!item.matches("0?[1-9]|1[0-2]")) {
                    throw invalid();
                }
            }
        }
        // Ordinals on BYDAY go up to 53 for yearly rules and up to 5 for monthly rules, and are
        // not allowed otherwise; -1SU passes in a monthly rule and 2MO fails in a weekly one.
        if (byDay) {
            String ordinal = yearly ? "(?:[+-]?(?:0?[1-9]|[1-4][0-9]|5[0-3]))?"
                    : "MONTHLY".equals(parts.get("FREQ")) ? "(?:[+-]?[1-5])?" : "";
            for (String item : parts.get("BYDAY").split(",", -1)) {
                if (!item.matches(ordinal + day)) {
                    throw invalid();
                }
            }
        }
        for (String key : List.of("BYMONTHDAY", "BYSETPOS")) {
            if (!parts.containsKey(key)) {
                continue;
            }
            // BYSETPOS reaches 366 for yearly rules. Otherwise the signed range is 1 to 31.
            String range = yearly && key.equals("BYSETPOS")
                    ? "(?:[1-9]|[1-9][0-9]|[12][0-9]{2}|3[0-5][0-9]|36[0-6])"
                    : "(?:[1-9]|[12][0-9]|3[01])";
            for (String item : parts.get(key).split(",", -1)) {
                if (!item.matches("[+-]?" + range)) {
                    throw invalid();
                }
            }
        }
        // UNTIL must parse as a time.
        if (parts.containsKey("UNTIL")
                && CalDavEventReader.parseCalendarInstant(parts.get("UNTIL"), ZoneOffset.UTC).isEmpty()) {
            throw invalid();
        }
    }

    private static IllegalArgumentException unsupportedRecurrence() {
        return new IllegalArgumentException(
                "Diese Datei verwendet eine noch nicht unterstützte Kalenderregel.");
    }

    /**
     * Expands a payload's series between from and to. For all-day events, each recurrence id
     * becomes the local date of its start.
     */
    public static List<CalendarEventInfo> occurrences(CalendarEventPayload master,
                                                      String recurrenceProperties,
                                                      List<String> exceptions,
                                                      long from,
                                                      long to)
            throws Exception {
        CalendarEventInfo base = new CalendarEventInfo(new CalendarInvitation("",
                master.getUid(), master.getSequence(), "", "", "", "", List.of(),
                master.getStartEpochMillis(), master.getEndEpochMillis(), master.getTimeZoneId(),
                master.getRecurrenceRule(), "", null, List.of(), "", "", master.isAllDay()));
        List<CalendarEventInfo> occurrences = CalDavEventReader.expandLocal(base,
                recurrenceProperties, exceptions, from, to);
        if (!base.isAllDay()) {
            return occurrences;
        }
        ZoneId zone = CalendarDates.zoneOrLocal(base.getTimeZoneId().trim());
        return occurrences.stream()
                .map(event -> new CalendarEventInfo(event, event.getStartEpochMillis(),
                        event.getEndEpochMillis(),
                        DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(
                                event.getStartEpochMillis()).atZone(zone).toLocalDate())))
                .toList();
    }

    /**
     * Plain export without METHOD.
     */
    public static String write(List<ExportEvent> events) {
        return write(events, "", "", true);
    }

    /**
     * Scheduling needs at least one event and a METHOD of REQUEST or CANCEL.
     */
    static String writeScheduling(List<ExportEvent> events, String method, String comment,
                                  boolean entireEvent) {
        if (events.isEmpty() || !Set.of("REQUEST", "CANCEL").contains(method)) {
            throw invalid();
        }
        return write(events, method, comment, entireEvent);
    }

    private static String write(List<ExportEvent> events, String method, String comment,
                                boolean entireEvent) {
        return write(events, method, comment, entireEvent, null);
    }

    /**
     * A native export takes one extra property text and one end zone per event.
     */
    static String writeNative(List<ExportEvent> events, List<String> properties,
                              List<String> endZones) {
        if (events.size() != properties.size() || events.size() != endZones.size()) {
            throw invalid();
        }
        return write(events, "", "", true, new NativeExport(properties, endZones));
    }

    private record NativeExport(List<String> properties, List<String> endZones) {
    }

    /**
     * Renders events into one calendar and collects zone definitions as they are referenced.
     */
    private static String write(List<ExportEvent> events, String method, String comment,
                                boolean entireEvent, NativeExport nativeExport) {
        StringBuilder result = new StringBuilder();
        LinkedHashMap<String, String> zones = new LinkedHashMap<>();
        HashMap<String, ZoneId> seriesZones = new HashMap<>();
        // In plain exports, timed series masters record their zone per UID, which is used to write
        // override recurrence ids in local time.
        for (ExportEvent entry : events) {
            if (method.isBlank() && entry.recurrenceId.isBlank() && !entry.event.isAllDay()
                    && isSeries(entry)) {
                seriesZones.put(entry.event.getUid(), eventZone(entry.event));
            }
        }
        CalDavEventWriter writer = new CalDavEventWriter();
        int nativeIndex = 0;
        for (ExportEvent entry : events) {
            String eventComment = entry.cancellation == null ? comment : entry.cancellation.comment();
            String single = writer.compose(entry.event, method, eventComment, entireEvent);
            // For timed series and native exports, UTC date lines from the writer are replaced
            // with TZID forms. A native end zone may differ from the start zone.
            if (!entry.event.isAllDay() && (isSeries(entry) || nativeExport != null)) {
                ZoneId zone = eventZone(entry.event);
                ZoneId endZone = nativeExport == null || nativeExport.endZones.get(nativeIndex).isBlank()
                        ? zone
                        : CalendarTimeZones.resolve(nativeExport.endZones.get(nativeIndex));
                single = single.replace("DTSTART:" + UTC.format(Instant.ofEpochMilli(entry.event
                        .getStartEpochMillis())) + "\r\n", exportDateTime("DTSTART",
                        entry.event.getStartEpochMillis(), zone, zones));
                single = single.replace("DTEND:" + UTC.format(Instant.ofEpochMilli(entry.event
                        .getEndEpochMillis())) + "\r\n", exportDateTime("DTEND",
                        entry.event.getEndEpochMillis(), endZone, zones));
            }
            if (nativeExport != null) {
                // Native exports drop STATUS.
                single = withoutEventProperties(single, Set.of("STATUS"));
            }
            // The body between BEGIN:VEVENT and END:VEVENT is copied, and extra lines are appended
            // before a new END line.
            int end = single.lastIndexOf("END:VEVENT");
            result.append(single, single.indexOf("BEGIN:VEVENT"), end);
            if (!entry.recurrenceId.isBlank()) {
                appendRecurrenceId(result, entry.recurrenceId,
                        seriesZones.get(entry.event.getUid()), zones);
            }
            // Only plain exports mark cancellations. A stamp in the wrong form leaves out the
            // marker.
            if (entry.cancellation != null && method.isBlank()) {
                result.append("STATUS:CANCELLED\r\n");
                String stamp = entry.cancellation.stamp();
                if (stamp.isEmpty() || stamp.matches("[0-9]{8}T[0-9]{6}Z")) {
                    result.append("X-MORGA-CANCEL:").append(entry.cancellation.sequence())
                            .append('/').append(stamp).append("\r\n");
                }
            }
            // TZIDs of recurrence lines are registered again, so each gets a definition in this
            // export.
            for (String property : entry.recurrenceProperties.split("\\r?\\n")) {
                if (!property.isBlank()) {
                    result.append(mapTimezoneParameter(property,
                            id -> registerTimeZone(CalendarTimeZones.resolve(id), zones))).append("\r\n");
                }
            }
            if (nativeExport != null) {
                result.append(nativeExport.properties.get(nativeIndex++));
            }
            result.append("END:VEVENT\r\n");
        }
        StringBuilder calendar = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        if (!method.isBlank()) {
            calendar.append("METHOD:").append(method).append("\r\n");
        }
        // The zones collected above come right after the header and METHOD.
        zones.values().forEach(calendar::append);
        return fold(calendar.append(result).append("END:VCALENDAR\r\n"));
    }

    /**
     * UTC gives a Z value; other zones give a TZID and local time.
     */
    private static String exportDateTime(String name, long millis, ZoneId zone, Map<String, String> zones) {
        if (zone.getRules().isFixedOffset()
                && zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC)) {
            return name + ":" + UTC.format(Instant.ofEpochMilli(millis)) + "\r\n";
        }
        return name + ";TZID=" + registerTimeZone(zone, zones) + ":"
                + LOCAL.format(Instant.ofEpochMilli(millis).atZone(zone)) + "\r\n";
    }

    private static boolean isSeries(ExportEvent event) {
        return !event.event.getRecurrenceRule().isBlank() || !event.recurrenceProperties.isBlank();
    }

    /**
     * A blank zone id means UTC.
     */
    private static ZoneId eventZone(CalendarEventPayload event) {
        return CalendarTimeZones.resolve(event.getTimeZoneId().isBlank() ? "UTC" : event.getTimeZoneId());
    }

    /**
     * A UTC recurrence id is written in the series zone's local time when that local time maps
     * back to the same instant. Otherwise, and in UTC series, it stays UTC, and eight characters
     * mean a date.
     */
    private static void appendRecurrenceId(StringBuilder result, String id, ZoneId zone,
                                           Map<String, String> zones) {
        if (zone != null && id.endsWith("Z") && (!zone.getRules().isFixedOffset()
                || !zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC))) {
            Instant original = Instant.from(UTC.parse(id));
            LocalDateTime local = original.atZone(zone).toLocalDateTime();
            if (local.atZone(zone).toInstant().equals(original)) {
                result.append("RECURRENCE-ID;TZID=").append(registerTimeZone(zone, zones)).append(':')
                        .append(LOCAL.format(local)).append("\r\n");
                return;
            }
        }
        result.append(id.length() == 8 ? "RECURRENCE-ID;VALUE=DATE:" : "RECURRENCE-ID:")
                .append(id).append("\r\n");
    }

    /**
     * Fixed offsets get synthetic definitions. Other zones get a SchedulingTimeZone.write
     * definition, added once per id.
     */
    private static String registerTimeZone(ZoneId zone, Map<String, String> zones) {
        if (zone.getRules().isFixedOffset()) {
            return registerFixedZone(zone.getRules().getOffset(Instant.EPOCH), zones);
        }
        zones.computeIfAbsent(zone.getId(), id -> SchedulingTimeZone.write(zone));
        return zone.getId();
    }

    /**
     * Synthetic definition for a fixed offset: +05:30 gives the id suffix +0530 and UTC gives
     * +0000, in a single STANDARD block that fixedTimezoneOffset recognizes when read back.
     */
    private static String registerFixedZone(ZoneOffset offset, Map<String, String> zones) {
        String value = offset.equals(ZoneOffset.UTC) ? "+0000" : offset.getId().replace(":", "");
        String id = "MOrga/UTC" + value;
        zones.putIfAbsent(id, "BEGIN:VTIMEZONE\r\nTZID:" + id
                + "\r\nBEGIN:STANDARD\r\nDTSTART:00010101T000000\r\nTZOFFSETFROM:"
                + value + "\r\nTZOFFSETTO:" + value + "\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n");
        return id;
    }

    // Folds content lines so that no line exceeds 75 octets in UTF-8.
    private static String fold(StringBuilder result) {
        // Counts UTF-8 octets per code point. A line break resets the count and a continuation
        // space counts as one, so 80 ASCII characters become 75, then CRLF, a space and 5.
        StringBuilder folded = new StringBuilder(result.length());
        int bytes = 0;
        int i = 0;
        while (i < result.length()) {
            int codePoint = result.codePointAt(i);
            i += Character.charCount(codePoint);
            if (codePoint == '\r' || codePoint == '\n') {
                folded.appendCodePoint(codePoint);
                bytes = 0;
                continue;
            }
            int width = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2
                    : codePoint <= 0xFFFF ? 3 : 4;
            if (bytes + width > 75) {
                folded.append("\r\n ");
                bytes = 1;
            }
            folded.appendCodePoint(codePoint);
            bytes += width;
        }
        return folded.toString();
    }

    /**
     * Shared exception for any input that fails a check.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Die Datei enthält keine gültigen iCalendar-Termine.");
    }
}
