package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class CalendarFileCodec {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
    private static final ThreadLocal<Instant> ORIGINAL_EDIT_TIME = new ThreadLocal<>();

    private static String addRequiredTimezones(String input, String updated, Map<String, String> generated) {
        // A leading byte order mark is stripped before parsing; the splice below still works on
        // the unstripped input.
        String source = input.startsWith("\uFEFF") ? input.substring(1) : input;
        Set<String> existing = calendarComponents(source).stream()
                .filter(component -> component.kind.equals("VTIMEZONE"))
                .map(component -> timezoneId(component.text))
                .collect(Collectors.toSet());
        HashSet<String> used = new HashSet<>();
        // Each property is scanned after unfolding, so a TZID parameter split across folded lines
        // is still found.
        for (String line : ICalendarInvitationParser.unfold(updated).split("\\r\\n")) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            // Lines with no value separator, or one at position zero, carry no parameters and are
            // skipped.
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
            // existing.add also blocks a second copy of the same id within this loop.
            if (used.contains(component.getKey()) && existing.add(component.getKey())) {
                added.append(fold(new StringBuilder(component.getValue())));
            }
        }
        if (added.length() == 0) {
            return input;
        }

        // The added VTIMEZONE blocks are placed immediately before the first VEVENT, which must
        // exist in the input.
        int before = physicalEvents(input).get(0).start;
        return input.substring(0, before) + added + input.substring(before);
    }

    private static Map<String, List<String>> originalEditDates(CalendarEventPayload event, Map<String, String> timeZones) {
        LinkedHashMap<String, List<String>> fields = new LinkedHashMap<>();
        if (event.isAllDay()) {
            return fields;
        }
        ZoneId zone = eventZone(event);
        // Zones that are fixed at UTC offset zero produce no TZID lines, so those dates keep their
        // composed UTC form.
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

    private static ComponentEdit editComponentFields(
            String timeZoneComponents,
            String original,
            CalendarEventInfo source,
            CalendarEventPayload event,
            boolean updatesInvitation
    ) throws Exception {
        CalendarEventPayload oldEvent = new CalendarEventPayload(source.getUid(), source.getTitle(), source.getDescription(), source.getLocation(), source.getStartEpochMillis(), source.getEndEpochMillis(), source.getTimeZoneId(), source.getOrganizer(), source.getAttendees(), source.getOptionalAttendees(), source.getAttendeeStatuses(), source.getSequence(), source.getRecurrenceRule(), source.getReminderMinutes(), source.getAttachments(), "", "", source.isAllDay(), source.getShowAs(), source.getBufferBeforeMinutes(), source.getBufferAfterMinutes());
        CalDavEventWriter writer = new CalDavEventWriter();
        String oldRendered = writer.compose(oldEvent, "");
        String newRendered = writer.compose(event, "");
        Map<String, List<String>> oldFields = eventFields(oldRendered);
        Map<String, List<String>> newFields = eventFields(newRendered);
        if (ORIGINAL_EDIT_TIME.get() != null) {
            newFields.put("DTSTAMP", List.of("DTSTAMP:" + UTC.format(originalEditNow())));
        }
        LinkedHashMap<String, String> replacementTimeZones = new LinkedHashMap<>();
        // When both versions are timed and share a zone id, the original DTSTART and DTEND lines
        // act as templates, so their TZID and format are reused with only the instant moved.
        if (updatesInvitation && !oldEvent.isAllDay() && !event.isAllDay()
                && oldEvent.getTimeZoneId().equals(event.getTimeZoneId())) {
            Map<String, String> fixedTimeZones = fixedTimezoneOffsets(timeZoneComponents);
            String start = topLevelProperty(original, "DTSTART");
            String end = topLevelProperty(original, "DTEND");
            for (String name : List.of("DTSTART", "DTEND")) {
                // DTEND falls back to the DTSTART line as its template when the original has no
                // DTEND.
                String template = name.equals("DTEND") && end != null ? end : start;
                int colon = ICalendarInvitationParser.valueSeparator(template);
                String id = ICalendarInvitationParser.parameter(template.substring(0, colon), "TZID");
                // A TZID naming a fixed-offset VTIMEZONE is mapped through fixedTimeZones before
                // it is resolved; a missing TZID uses the event's own zone.
                ZoneId zone = id.isBlank() ? eventZone(oldEvent) : CalendarTimeZones.resolve(fixedTimeZones.getOrDefault(id, id));
                long old = name.equals("DTSTART") ? oldEvent.getStartEpochMillis() : oldEvent.getEndEpochMillis();
                long edited = name.equals("DTSTART") ? event.getStartEpochMillis() : event.getEndEpochMillis();
                oldFields.put(name, List.of(propertyAt(name, template, old, zone, oldEvent.isAllDay())));
                newFields.put(name, List.of(propertyAt(name, template, edited, zone, event.isAllDay())));
            }
        } else if (updatesInvitation) {
            // The old side gets a throwaway zone map, so only zones needed by the new dates reach
            // replacementTimeZones.
            oldFields.putAll(originalEditDates(oldEvent, new LinkedHashMap<>()));
            newFields.putAll(originalEditDates(event, replacementTimeZones));
        }
        // Templates come from the original text rather than the composed old event, so unknown
        // parameters on the original lines can be carried over.
        Map<String, List<String>> originalFields = eventFields(original);
        HashSet<String> changed = new HashSet<>();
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
        changed.removeAll(Set.of("BEGIN", "END", "UID"));
        // DTSTAMP, SEQUENCE and LAST-MODIFIED are always rewritten, even when no field differs, so
        // every edit produces a fresh stamp, sequence and modification time.
        changed.addAll(Set.of("DTSTAMP", "SEQUENCE", "LAST-MODIFIED"));
        if (changed.contains("DTSTART") || changed.contains("DTEND")) {
            // A moved start or end rewrites DTSTART, DTEND and DURATION together, so an original
            // DURATION cannot contradict a rewritten DTEND.
            changed.addAll(Set.of("DTSTART", "DTEND", "DURATION"));
        }
        String originalStatus = propertyValue(topLevelProperty(original, "STATUS"));
        // STATUS is only touched when the original is blank or TENTATIVE; any other original
        // status survives the edit unchanged.
        if (!originalStatus.isBlank() && !originalStatus.equalsIgnoreCase("TENTATIVE")) {
            changed.remove("STATUS");
        }
        StringBuilder properties = new StringBuilder();
        for (String name : changed.stream().sorted().toList()) {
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
                String template = originalProperties.isEmpty() ? null : originalProperties.get(0);
                // A missing DTEND may borrow the original DURATION line as its template, and the
                // reverse, so parameters survive a switch between the two forms.
                if (template == null && (name.equals("DTEND") || name.equals("DURATION"))) {
                    List<String> oldEnd = originalFields.getOrDefault(name.equals("DTEND") ? "DURATION" : "DTEND", List.of());
                    if (!oldEnd.isEmpty()) {
                        template = oldEnd.get(0);
                    }
                }
                // Multi-valued properties pair with the original line that has the same value,
                // case-insensitively; an unmatched value gets no template and is written as
                // composed.
                if (name.equals("ATTENDEE") || name.equals("ORGANIZER") || name.equals("ATTACH")) {
                    template = originalProperties.stream()
                            .filter(value -> propertyValue(value).equalsIgnoreCase(propertyValue(line)))
                            .findFirst()
                            .orElse(null);
                }
                // Owned parameters are always taken from the edited line; every other parameter on
                // the original line wins over the edited one.
                Set<String> owned = switch (name) {
                    case "DTSTART", "DTEND", "DURATION" -> Set.of("TZID", "VALUE");
                    case "X-MORGA-BUFFER-BEFORE", "X-MORGA-BUFFER-AFTER" -> Set.of("VALUE");
                    case "ATTENDEE" -> Set.of("ROLE", "PARTSTAT");
                    case "ATTACH" -> Set.of("ENCODING", "VALUE", "FMTTYPE", "FILENAME");
                    default -> Set.of();
                };
                // An attendee line that did not change is copied verbatim, so its original
                // parameters are kept exactly.
                if (name.equals("ATTENDEE") && template != null
                        && oldFields.getOrDefault(name, List.of()).contains(line)) {
                    properties.append(template).append("\r\n");
                    continue;
                }
                properties.append(mergePropertyParameters(template, line, owned)).append("\r\n");
            }
            // Original ATTACH lines whose value is not among the source attachments' base64 data
            // are appended, since the composed event cannot represent them.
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
        String withoutEventFields = withoutEventProperties(original, changed);
        String withFields = appendEventProperties(withoutEventFields, properties.toString());
        // With the reminder unchanged, alarms are left as they appear in the original.
        if (Objects.equals(source.getReminderMinutes(), event.getReminderMinutes())) {
            return new ComponentEdit(withFields, replacementTimeZones);
        }

        List<String> alarms = eventAlarms(original);
        String alarmTemplate = null;
        String remainingEvent = original;
        for (String alarm : alarms) {
            // Every alarm is stripped from the event first, so each alarm below is parsed alone
            // against the otherwise unchanged event.
            remainingEvent = remainingEvent.replace(alarm, "");
        }
        for (String alarm : alarms) {
            // Timezone components are included so a TZID-relative trigger can resolve when the
            // reminder is computed.
            CalendarInvitation parsed = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                    + timeZoneComponents + appendEventProperties(remainingEvent, alarm) + "END:VCALENDAR\r\n");
            if (parsed.getReminderMinutes() == null) {
                continue;
            }
            // The first alarm that yields a reminder is the default template, replaced by one
            // whose reminder equals the source reminder; alarms yielding no reminder are kept.
            if (alarmTemplate == null || Objects.equals(parsed.getReminderMinutes(), source.getReminderMinutes())) {
                alarmTemplate = alarm;
            }
            withFields = withFields.replace(alarm, "");
        }
        if (event.getReminderMinutes() == null) {
            return new ComponentEdit(withFields, replacementTimeZones);
        }
        if (alarmTemplate == null) {
            // With no original alarm to reuse, the composed event's alarms are appended.
            return new ComponentEdit(
                    appendEventProperties(withFields, String.join("", eventAlarms(newRendered))),
                    replacementTimeZones
            );
        }

        // Reuse the original alarm and replace only its trigger.
        String editedAlarm = withoutEventProperties(alarmTemplate, Set.of("TRIGGER"));
        int end = editedAlarm.toUpperCase(Locale.ROOT).lastIndexOf("END:VALARM");
        String trigger = mergePropertyParameters(
                topLevelProperty(alarmTemplate, "TRIGGER"),
                "TRIGGER:-PT" + Math.max(0, event.getReminderMinutes()) + "M",
                Set.of()
        );
        // The trigger goes in just before END:VALARM, with the template's TRIGGER parameters
        // merged in.
        editedAlarm = new StringBuilder(editedAlarm).insert(end, trigger + "\r\n").toString();
        return new ComponentEdit(appendEventProperties(withFields, editedAlarm), replacementTimeZones);
    }

    /**
     * Collects the top-level lines of the first VEVENT keyed by upper-cased property name, in
     * order; lines inside nested components are skipped, and parsing stops at the event's END.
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

    private static String propertyValue(String line) {
        return line == null ? "" : line.substring(ICalendarInvitationParser.valueSeparator(line) + 1);
    }

    /**
     * Parameter names are compared case-insensitively; the property name and value always come
     * from the edited line, and a null original returns the edited line unchanged.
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
     * Splits on semicolons outside double quotes, so a quoted value like CN="A;B" stays one
     * parameter; the property name before the first semicolon is dropped.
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
     * Returns each VALARM directly inside the first VEVENT, one line per unfolded property, ending
     * in CRLF; alarms nested deeper or in later events are ignored.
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
            if (alarm != null) {
                alarm.append(line).append("\r\n");
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                depth--;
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

    private static final Set<String> TIMEZONE_PROPERTIES = Set.of("DTSTART", "DTEND", "RECURRENCE-ID", "RDATE", "EXDATE");

    private static List<Component> calendarComponents(String input) {
        List<List<Component>> calendars = calendarObjects(input);
        // Exactly one calendar object is accepted; several concatenated calendars are rejected.
        if (calendars.size() != 1) {
            throw invalid();
        }
        return calendars.get(0);
    }

    /**
     * Each VCALENDAR must be top level, contain VERSION:2.0 at its own level, have matching
     * BEGIN/END names and hold VEVENTs only directly. Any text outside a calendar, an unbalanced
     * stack or an empty input throws.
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
                    if (!kind.equals("VCALENDAR")) {
                        throw invalid();
                    }
                    version = false;
                } else if (kind.equals("VCALENDAR") || (kind.equals("VEVENT") && stack.size() != 1)) {
                    throw invalid();
                }
                if (stack.size() == 1) {
                    // The buffer resets only when a direct child of the calendar begins, so nested
                    // blocks such as VALARM remain inside their parent's text.
                    component.setLength(0);
                }
                stack.push(kind);
            }
            if (stack.isEmpty()) {
                throw invalid();
            }
            if (stack.size() == 1 && upper.equals("VERSION:2.0")) {
                version = true;
            }
            if (stack.size() > 1) {
                component.append(line).append("\r\n");
            }
            if (upper.startsWith("END:")) {
                String kind = stack.pop();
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
                    calendars.add(List.copyOf(components));
                    components.clear();
                }
            }
        }
        if (!stack.isEmpty() || calendars.isEmpty()) {
            throw invalid();
        }
        return calendars;
    }

    /**
     * Returns the unescaped TZID property at the component's own level; a missing or blank TZID
     * throws.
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

    static String mergeInvitationOccurrence(String existing, String incoming) throws Exception {
        return mergeInvitationOccurrence(existing, incoming, null);
    }

    private record Component(String kind, String text) {}

    private record PhysicalEvent(int start, int end) {}

    private record ComponentEdit(String text, Map<String, String> zones) {}

}
