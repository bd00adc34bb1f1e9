package de.teltedex.caldavmail.protocol;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Minimal parser and serializer for locally managed iCalendar resources.
 */
public final class CalendarFileCodec {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}
    public record RawExport(String icalendar, int eventCount) {}
    private record Component(String kind, String text) {}
    private record StoredOrganizer(String address, String property) {}
    private record ExportCalendar(Map<String, String> timezones, List<String> events) {
        void appendTo(StringBuilder result) {
            result.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
            timezones.values().forEach(result::append);
            events.forEach(result::append);
            result.append("END:VCALENDAR\r\n");
        }
    }

    record OccurrenceEdit(String calendar, int sequence) {}

    static String mergeInvitationOccurrence(String existing, String incoming, String confirmedOrganizerChange) throws Exception {
        // The token is only valid for the exact pair of texts it was computed from; any change to
        // either side since the conflict was raised rejects the confirmation.
        if (confirmedOrganizerChange != null && !confirmedOrganizerChange.equals(organizerConfirmation(existing, incoming))) {
            throw new IllegalArgumentException("Die Einladung oder der Kalendertermin hat sich geändert. Bitte prüfe die Einladung erneut.");
        }
        List<Component> components = calendarComponents(existing);
        List<Component> newComponents = calendarComponents(incoming);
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
                // An occurrence is matched against the stored series by UID plus recurrence
                // identity; sameRecurrence compares the RECURRENCE-ID together with its zone, so
                // the same wall-clock value in a different TZID does not count as the same
                // occurrence.
                boolean master = current.getRecurrenceId().isBlank();
                String organizer = current.getOrganizer();
                if (!organizer.isBlank()) {
                    // Organizers from the master and from the matching exception are pooled as the
                    // authoritative set; organizers from other exceptions are only used when
                    // neither the master nor an exception for this occurrence is stored.
                    LinkedHashMap<String, StoredOrganizer> organizers = sameOccurrence || master
                            ? matchingOrganizers : siblingOrganizers;
                    // Keys are lower-cased so that two spellings of one address count as a single
                    // organizer; the first stored property line is kept for later reuse.
                    organizers.putIfAbsent(organizer.toLowerCase(Locale.ROOT),
                            new StoredOrganizer(organizer, topLevelProperty(component.text, "ORGANIZER")));
                }
                if (sameOccurrence || master) {
                    // An exception without its own ORGANIZER inherits the master's, which is only
                    // acceptable once the master is confirmed to have one (see the check after the
                    // loop).
                    if (sameOccurrence && organizer.isBlank()) {
                        occurrenceInheritsOrganizer = true;
                    } else if (master && organizer.isBlank()) {
                        // A master without ORGANIZER gives nothing to verify the invitation
                        // against, so the merge is refused rather than adopting the sender's
                        // organizer.
                        throw invitationOrganizerMismatch();
                    }
                    if (master) {
                        organizerVerifiedByMaster = true;
                    }
                    matched = true;
                    // A stored component with a higher SEQUENCE than the invitation means the
                    // invitation is outdated; equal sequences are accepted so a resent invitation
                    // can be applied again.
                    if (current.getSequence() > invitation.getSequence()) {
                        throw new IllegalArgumentException("Im Kalender liegt bereits eine neuere Version dieses Termins.");
                    }
                    if (sameOccurrence) {
                        // Two stored exceptions for the same occurrence would make the replacement
                        // ambiguous.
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
        // With matched set, only master or same-occurrence organizers decide; otherwise the
        // sibling exceptions must agree on a single address.
        LinkedHashMap<String, StoredOrganizer> organizers = matched ? matchingOrganizers : siblingOrganizers;
        if (organizers.isEmpty()) {
            throw new IllegalArgumentException("Der Organisator der gespeicherten CalDAV-Serie lässt sich für dieses Vorkommen nicht bestätigen.");
        }
        if (organizers.size() > 1) {
            throw new IllegalArgumentException("Für die gespeicherte CalDAV-Serie gibt es mehrere abweichende Organisator-Adressen.");
        }
        StoredOrganizer storedOrganizer = organizers.values().iterator().next();
        String replacementText = replacement.text;
        // On a differing organizer the caller first gets a conflict carrying a confirmation token;
        // only a second call with that exact token reaches the rewrite below, which keeps the
        // stored ORGANIZER line instead of the incoming one.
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
        // Unfolding and dropping blank lines makes oldComponent, which comes from the same
        // unfolded form, findable by plain string replacement.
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
        for (Component component : newComponents) {
            // Set.add returns false for an already known TZID, so each timezone definition is
            // inserted at most once and stored definitions win over incoming ones.
            if (component.kind().equals("VTIMEZONE") && knownZones.add(timezoneId(component.text))) {
                added.append(component.text);
            }
        }
        // With no stored exception for this occurrence, the invitation's component is added as a
        // new exception instead of replacing one.
        if (oldComponent == null) {
            added.append(replacementText);
        }
        // New content goes in front of the last END:VCALENDAR, found case-insensitively, so it
        // stays inside the calendar object.
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return fold(new StringBuilder(stored).insert(end, added));
    }

    /**
     * The token is SHA-256 over the SHA-256 of the incoming text followed by the existing text, as
     * lower-case hex without leading zeros.
     */
    private static String organizerConfirmation(String existing, String incoming) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] incomingHash = digest.digest(incoming.getBytes(StandardCharsets.UTF_8));
        digest.update(incomingHash);
        return new BigInteger(1, digest.digest(existing.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    /**
     * The TZID of the RECURRENCE-ID line takes precedence; the event's own zone is the fallback
     * when the line or that parameter is absent.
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

    static OccurrenceEdit editOccurrence(String input, String uid, String recurrenceId, String zone,
            long expectedStart, long expectedEnd, Long newStart, Long newEnd) throws Exception {
        // Start and end must be given together, and a null pair means deleting the occurrence; an
        // end equal to the start is allowed.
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
            // Every event in the resource must share the UID and have no attendees, so only plain
            // single-series resources without invitations are edited here.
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
            // Without a stored exception, the occurrence is regenerated from the series over the
            // one-millisecond window at expectedStart and must be unique there.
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
        // The caller's expected start and end guard against editing an occurrence that has moved
        // since it was shown.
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
        long identity = CalendarMailDavService.occurrenceEpoch(recurrenceId, zone);
        // The RECURRENCE-ID is written in the same form as the master's DTSTART (date, UTC or
        // TZID), as the standard requires matching value types.
        String recurrenceLine = propertyAt("RECURRENCE-ID", originalStart, identity, seriesZone,
                master.event.isAllDay());
        String existingException = exceptionIndex >= 0 ? components.get(exceptionIndex).text : null;
        String stored = ICalendarInvitationParser.unfold(input).replaceAll("(?m)^\r\n", "");
        // The new SEQUENCE exceeds both the master's and the occurrence's; addExact throws instead
        // of wrapping at the int maximum.
        int sequence = Math.addExact(Math.max(master.event.getSequence(), current.getSequence()), 1);
        if (newStart == null) {
            // Deletion reuses the recurrence line with its name swapped, e.g.
            // "RECURRENCE-ID;TZID=X:20240102T090000" becomes "EXDATE;TZID=X:20240102T090000", and
            // is only added when that exact line is not present yet.
            String exclusion = "EXDATE" + recurrenceLine.substring("RECURRENCE-ID".length());
            if (masterText.lines().noneMatch(exclusion::equals)) {
                stored = stored.replace(masterText, appendEventProperties(masterText, exclusion + "\r\n"));
            }
            if (existingException != null) {
                stored = stored.replace(existingException, "");
            }
        } else {
            String template = existingException == null ? masterText : existingException;
            String templateStart = topLevelProperty(template, "DTSTART");
            if (templateStart == null) {
                throw invalid();
            }
            ZoneId eventZone = CalendarDates.zoneOrLocal(current.getTimeZoneId());
            String dates = propertyAt("DTSTART", templateStart, newStart, eventZone, current.isAllDay())
                    + "\r\n" + propertyAt("DTEND", templateStart, newEnd, eventZone, current.isAllDay()) + "\r\n";
            // Recurrence rules and timestamps are stripped from the copied template so the
            // override describes a single instance and gets fresh DTSTAMP and SEQUENCE values.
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
        return new OccurrenceEdit(fold(new StringBuilder(stored)), sequence);
    }

    static String addMailOccurrence(String input, CalendarInvitation signal) throws Exception {
        List<FileEvent> events = read(input);
        int masterIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            if (event.getUid().equals(signal.getUid()) && event.getRecurrenceId().isBlank()) {
                if (masterIndex >= 0) {
                    throw invalid();
                }
                masterIndex = i;
            }
        }
        if (masterIndex < 0) {
            // Signals for series not stored here, cancelled series or non-recurring events leave
            // the input unchanged.
            return input;
        }
        FileEvent master = events.get(masterIndex);
        if (master.event.isCancelled() || (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank())) {
            return input;
        }
        String identity = signal.getRecurrenceId();
        boolean allDay = master.event.isAllDay();
        // A date-only identity has 8 characters, e.g. "20240102"; its form must match whether the
        // series is all-day, otherwise the signal is ignored.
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
        String override = withoutEventProperties(template,
                Set.of("DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE", "RECURRENCE-ID"));
        String stored = ICalendarInvitationParser.unfold(input);
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return new StringBuilder(stored).insert(end, appendEventProperties(override, dates)).toString();
    }

    /**
     * Only lines at depth 1, i.e. directly inside the component and not in nested blocks such as
     * VALARM, are matched; the first match wins and null means absent.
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
     * Removal is limited to depth 1 so that equally named properties in nested blocks like VALARM
     * survive; names must be given upper-case.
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

    private static String appendEventProperties(String component, String properties) {
        int end = component.toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        return new StringBuilder(component).insert(end, properties).toString();
    }

    private static String propertyAt(String name, String template, long epoch, ZoneId zone, boolean allDay) {
        Instant instant = Instant.ofEpochMilli(epoch);
        if (allDay) {
            // All-day values take the calendar date in the given zone, e.g. 2024-01-02 becomes
            // "20240102".
            return name + ";VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate());
        }
        // A template ending in Z keeps UTC form; otherwise the local time is written with the
        // template's TZID, escaped as in RFC 6868, or floating when there is none.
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
     * Returns an offset only when every STANDARD or DAYLIGHT block has identical TZOFFSETFROM and
     * TZOFFSETTO, a plain local DTSTART and the same value as the others, e.g. "+0100" throughout
     * gives "+0100"; any other subcomponent or change of offset gives null.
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
        // A zero offset normalizes to "Z" via ZoneOffset.getId.
        return offset != null && offset.matches("[+-][0-9]{4}([0-9]{2})?")
                ? ZoneOffset.of(offset).getId().replace(":", "") : null;
    }

    private static String mapTimezoneParameter(String line, Function<String, String> mapping) {
        int colon = ICalendarInvitationParser.valueSeparator(line);
        // A line without a usable separator, or with none before the value, is returned unchanged;
        // a null mapping result also keeps the line.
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
        LinkedHashMap<String, String> timezones = new LinkedHashMap<>();
        ArrayList<String> events = new ArrayList<>();
        ArrayList<ExportCalendar> calendars = new ArrayList<>();
        boolean conflictingTimezones = false;
        for (String resource : resources) {
            List<Component> components = calendarComponents(resource);
            List<String> resourceEvents = components.stream()
                    .filter(part -> part.kind().equals("VEVENT"))
                    .map(Component::text).toList();
            // Every resource must contribute at least one VEVENT.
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
                // Within one resource a TZID must have one definition; across resources differing
                // definitions instead split the export into one calendar per resource so each
                // keeps its own.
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
        return new RawExport(fold(result), events.size());
    }

    public static List<FileEvent> read(String input) throws Exception {
        return read(input, CalendarParsingContext.zone());
    }

    public static List<FileEvent> read(String input, String defaultTimeZone) throws Exception {
        return read(input, requireDefaultTimeZone(defaultTimeZone));
    }

    private static ZoneId requireDefaultTimeZone(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Kalender-Zeitzonenkontext fehlt.");
        }
        try {
            // An unknown ID is passed to CalendarTimeZones.resolve instead of failing.
            return ZoneId.of(value.trim());
        } catch (DateTimeException unknownId) {
            return CalendarTimeZones.resolve(value);
        }
    }

    private static List<FileEvent> read(String input, ZoneId defaultTimeZone) throws Exception {
        ArrayList<FileEvent> events = new ArrayList<>();
        for (List<Component> components : calendarObjects(input)) {
            events.addAll(readCalendarObject(components, defaultTimeZone));
        }
        // Input without any event is rejected rather than returning an empty list.
        if (events.isEmpty()) {
            throw invalid();
        }
        return List.copyOf(events);
    }
}
