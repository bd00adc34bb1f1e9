package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CalendarFileCodec {
    /**
     * Formats an instant as a UTC date-time with a trailing Z, in basic form without separators.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}

    public record Cancellation(
            int sequence,
            String stamp,
            String comment
    ) {
    }

    public record DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) {
    }

    private record Component(String kind, String text) {}

    private record NativeDateOverlay(String master, Set<Long> children) {
    }

    private record PhysicalEvent(int start, int end) {}

    private record PhysicalComponent(String kind, int start, int end) {}

    private record ComponentEdit(String text, Map<String, String> zones) {
    }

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
        // The native master must hold exactly one event. It must have the edited UID and no
        // RECURRENCE-ID.
        if (nativeEvents.size() != 1
                || !nativeEvents.get(0).event.getUid().equals(edited.getUid())
                || !nativeEvents.get(0).event.getRecurrenceId().isEmpty()) {
            throw invalid();
        }
        CalendarEventInfo target = nativeEvents.get(0).event;
        // The native master must match the edited timing and recurrence rule exactly. Only its
        // RDATE and EXDATE are taken over.
        if (target.isAllDay() != edited.isAllDay()
                || target.getStartEpochMillis() != edited.getStartEpochMillis()
                || target.getEndEpochMillis() != edited.getEndEpochMillis()
                || !target.getRecurrenceRule().equals(edited.getRecurrenceRule())) {
            throw invalid();
        }
        ZoneId oldZone = CalendarTimeZones.resolve(old.getTimeZoneId());
        ZoneId targetZone = CalendarTimeZones.resolve(target.getTimeZoneId());
        String nativeSet = masterExpansionSource(nativeParts, 0);
        Map<Long, Long> exclusions = nativeDateKeys(nativeSet, "EXDATE", target.isAllDay(), targetZone);
        // Existing RDATE and EXDATE are dropped and rebuilt from the native set. Tokens from the
        // original file are reused where possible.
        String updated = withoutEventProperties(edit.text, Set.of("RDATE", "EXDATE"));
        String properties =
                nativeDateProperties("RDATE", original, originalZones, old, oldZone, target, targetZone,
                        nativeDateKeys(nativeSet, "RDATE", target.isAllDay(), targetZone), exclusions.keySet(), overlay.children)
                + nativeDateProperties("EXDATE", original, originalZones, old, oldZone, target, targetZone,
                        exclusions, exclusions.keySet(), overlay.children);
        updated = appendEventProperties(updated, properties);

        // Zones already generated for the edit win; native VTIMEZONEs fill in only the IDs still
        // missing.
        LinkedHashMap<String, String> generated = new LinkedHashMap<>(edit.zones);
        for (Component zone : nativeParts) {
            if (zone.kind.equals("VTIMEZONE")) {
                generated.putIfAbsent(timezoneId(zone.text), zone.text);
            }
        }
        String suppliedZones = originalZones;
        HashSet<String> supplied = new HashSet<>();
        // The supplied zone text is wrapped in a VCALENDAR only so that its components can be
        // parsed.
        for (Component zone : calendarComponents(
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                        + originalZones + "END:VCALENDAR\r\n")) {
            if (zone.kind.equals("VTIMEZONE")) {
                supplied.add(timezoneId(zone.text));
            }
        }
        // A zone is appended only if its TZID is not yet supplied, so no VTIMEZONE is written
        // twice.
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
        AndroidCalendarProjection.Event nativeHead = AndroidCalendarProjection.project(overlay.master,
                        CalendarParsingContext.zone().getId(), Set.of()).events().stream()
                .filter(event -> event.originalStart() == null).findFirst()
                .orElseThrow(CalendarFileCodec::invalid);
        if (!AndroidCalendarOriginalComposer.sameNativeZone((String) provisional.values().get("eventEndTimezone"),
                (String) nativeHead.values().get("eventEndTimezone"))) {
            String nativeText = nativeParts.stream().filter(component -> component.kind.equals("VEVENT"))
                    .findFirst().orElseThrow(CalendarFileCodec::invalid).text;
            String end = topLevelProperty(nativeText, "DTEND");
            // Taking over the end requires DTEND in the native master. A native event with only
            // DURATION is rejected.
            if (end == null) {
                throw invalid();
            }
            String template = topLevelProperty(updated, "DTEND");
            if (template == null) {
                template = topLevelProperty(updated, "DURATION");
            }
            // DTEND and DURATION are replaced by one end line: DTEND if present, else DURATION,
            // serves as template, and TZID and VALUE are merged in from the native DTEND.
            updated = appendEventProperties(withoutEventProperties(updated, Set.of("DTEND", "DURATION")),
                    mergePropertyParameters(template, end, Set.of("TZID", "VALUE")) + "\r\n");
        }
        return new ComponentEdit(updated, generated);
    }

    private static Map<Long, Long> nativeDateKeys(
            String text,
            String name,
            boolean allDay,
            ZoneId zone
    ) {
        LinkedHashMap<Long, Long> result = new LinkedHashMap<>();
        // For all-day events, dates are keyed by their UTC day in the given zone. Timed events
        // keep the epoch millisecond key.
        CalDavEventReader.recurrenceDates(text, name, zone, true)
                .forEach((start, end) -> result.put(allDay
                        ? CalendarDates.dayInUtc(start, zone.getId()) : start, end));
        return result;
    }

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
        List<PhysicalProperty> previous = physicalProperties(original).stream()
                .filter(property -> property.depth == 1 && property.name.equalsIgnoreCase(name))
                .toList();
        DatePropertyGroups groups = new DatePropertyGroups();
        HashSet<Long> used = new HashSet<>();
        // Wanted dates grouped by day, for matching old tokens when the all-day flag changes.
        HashMap<LocalDate, List<Long>> targetDays = new HashMap<>();
        if (old.isAllDay() != target.isAllDay()) {
            for (long next : wanted.keySet()) {
                targetDays.computeIfAbsent(Instant.ofEpochMilli(next)
                        .atZone(target.isAllDay() ? ZoneOffset.UTC : targetZone).toLocalDate(),
                        ignored -> new ArrayList<>()).add(next);
            }
        }
        for (PhysicalProperty property : previous) {
            // The limit -1 keeps empty tokens, such as one left by a trailing comma. Such a token
            // then fails the single-date check below.
            for (String token : property.value.split(",", -1)) {
                Map<Long, Long> parsed = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                                + zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", name, oldZone, true);
                // Each token is parsed on its own inside a minimal calendar with the supplied
                // zones. It must yield exactly one date.
                if (parsed.size() != 1) {
                    throw invalid();
                }
                Map.Entry<Long, Long> entry = parsed.entrySet().iterator().next();
                // For all-day events the key becomes the UTC day, so it can be compared with the
                // keys from nativeDateKeys.
                long key = old.isAllDay() ? CalendarDates.dayInUtc(entry.getKey(), oldZone.getId())
                        : entry.getKey();
                ArrayList<Long> matches = new ArrayList<>();
                if (wanted.containsKey(key)) {
                    matches.add(key);
                } else if (old.isAllDay() != target.isAllDay()) {
                    LocalDate day = Instant.ofEpochMilli(entry.getKey()).atZone(oldZone).toLocalDate();
                    matches.addAll(targetDays.getOrDefault(day, List.of()));
                }
                for (long next : matches) {
                    // A PERIOD token stays a period only for a timed target whose start is
                    // unchanged and that has a child or an exclusion on that date.
                    boolean period = token.contains("/") && !target.isAllDay() && key == next
                            && (children.contains(next) || excluded.contains(next));
                    // The original header and token are reused only when nothing would change
                    // meaning. That requires the same all-day flag and key, and either a plain
                    // token or a kept period. The token must also be a date, be in UTC, carry
                    // TZID, or use an unchanged zone.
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
                        String kind = period ? "PERIOD" : target.isAllDay() ? "DATE" : "DATE-TIME";
                        value = target.isAllDay()
                                ? DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(next)
                                        .atZone(ZoneOffset.UTC).toLocalDate())
                                : UTC.format(Instant.ofEpochMilli(next));
                        if (period) {
                            value += "/" + UTC.format(Instant.ofEpochMilli(
                                    Objects.requireNonNull(entry.getValue())));
                        }
                        // Parameters of the old line are merged into the new header. VALUE and
                        // TZID come from the rewritten form, which is written as UTC or as a date.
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
        // Wanted dates that no old token matched are added as new tokens.
        for (long next : wanted.keySet()) {
            if (!used.contains(next)) {
                String value = target.isAllDay()
                        ? DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(next)
                                .atZone(ZoneOffset.UTC).toLocalDate())
                        : UTC.format(Instant.ofEpochMilli(next));
                // Only a single previous property serves as a parameter template. With none or
                // several, the new header comes from the name and VALUE alone.
                String line = mergePropertyParameters(previous.size() == 1
                                ? previous.get(0).header + ":" + previous.get(0).value : null,
                        name + ";VALUE=" + (target.isAllDay() ? "DATE" : "DATE-TIME")
                                + ":" + value, Set.of("VALUE", "TZID"));
                String header = line.substring(0, ICalendarInvitationParser.valueSeparator(line));
                groups.add(header, value);
            }
        }
        StringBuilder result = new StringBuilder();
        // Tokens are grouped by identical header, so one line is written per header, in first-seen
        // order.
        groups.values.forEach((header, tokens) -> result.append(header).append(':')
                .append(String.join(",", tokens)).append("\r\n"));
        return result.toString();
    }

    private static final class DatePropertyGroups {
        final Map<String, Set<String>> values = new LinkedHashMap<>();
        long characters;

        void add(String header, String token) {
            Set<String> dates = values.computeIfAbsent(header, ignored -> {
                // Each new header costs its length plus 3 characters: the colon, CR and LF.
                characters += header.length() + 3L;
                return new LinkedHashSet<>();
            });
            if (dates.add(token)) {
                // Each distinct token adds its length plus one for the separating comma. A
                // duplicate token adds nothing.
                characters += token.length() + 1L;
            }
            // The total output is capped at 64 * 1024 * 1024 = 67,108,864 characters. This bounds
            // growth when many dates get written.
            if (characters > 64L * 1024L * 1024L) {
                throw invalid();
            }
        }
    }

    public record OriginalReminderChange(Integer previousMinutes, Integer minutes) {
        /**
         * At least one side must be set, and neither may be negative. A null previous value adds a
         * reminder; a null new value removes one.
         */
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
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0) {
            throw invalid();
        }
        AndroidCalendarProjection.Resource projected =
                AndroidCalendarProjection.project(input, context.getId(), Set.of());
        // For a master (empty RECURRENCE-ID), only the projected event without an original start
        // qualifies. This keeps expanded instances from matching it.
        AndroidCalendarProjection.Event event = projected.events().stream()
                .filter(value -> value.original().equals(identity)
                        && (!identity.recurrenceId().isEmpty() || value.originalStart() == null))
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        List<Integer> previous = event.reminders().stream()
                .map(AndroidCalendarProjection.Reminder::minutes).toList();
        LinkedHashMap<Integer, Integer> edits = new LinkedHashMap<>();
        ArrayList<Integer> additions = new ArrayList<>();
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
        ArrayList<Integer> expected = new ArrayList<>();
        for (Integer old : previous) {
            // An entry mapped to null removes that reminder. Entries that are absent from the map
            // keep their old minutes.
            Integer next = edits.containsKey(old) ? edits.get(old) : old;
            if (next != null) {
                expected.add(next);
            }
        }
        expected.addAll(additions);
        // Two reminders with the same minutes cannot be told apart later, so a duplicate in the
        // expected list is rejected.
        if (new HashSet<>(expected).size() != expected.size()) {
            throw invalid();
        }
        // Even an empty change list is checked against the projection first. It returns the input
        // unchanged only when the identity resolves.
        if (changes.isEmpty()) {
            return input;
        }

        PhysicalEvent span = physicalEvents(input).get(index);
        String component = input.substring(span.start, span.end);
        List<PhysicalComponent> alarms = physicalComponents(component).stream()
                .filter(value -> value.kind.equals("VALARM")).toList();
        // Alarms are matched to the projected reminders by position, so both lists must have the
        // same length. Otherwise index i would pair a VALARM with the wrong reminder.
        if (alarms.size() != previous.size()) {
            throw invalid();
        }
        StringBuilder updated = new StringBuilder(component);
        // Walk the alarms from last to first so that replacing or removing one alarm does not
        // shift the stored offsets of the alarms still to be handled.
        for (int i = alarms.size() - 1; i >= 0; i--) {
            Integer old = previous.get(i);
            if (edits.containsKey(old) && !Objects.equals(old, edits.get(old))) {
                PhysicalComponent alarm = alarms.get(i);
                String replacement = edits.get(old) == null ? ""
                        : replaceAlarmTrigger(component.substring(alarm.start, alarm.end),
                        edits.get(old));
                updated.replace(alarm.start, alarm.end, replacement);
            }
        }
        String newline = component.contains("\r\n") ? "\r\n"
                : component.contains("\n") ? "\n" : "\r";
        // Added alarms go just before the last END:VEVENT. After each insertion the position moves
        // past the new text, so additions keep the order in which they were given.
        int end = updated.toString().toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        for (Integer minutes : additions) {
            String alarm = "BEGIN:VALARM" + newline + "ACTION:DISPLAY" + newline
                    + "DESCRIPTION:Reminder" + newline + "TRIGGER:-PT" + minutes + "M" + newline
                    + "END:VALARM" + newline;
            updated.insert(end, alarm);
            end += alarm.length();
        }
        String result = input.substring(0, span.start) + updated + input.substring(span.end);
        // An edit may change alarms only. If the list of component identities (UID, RECURRENCE-ID,
        // value type, zone) differs afterwards, the whole edit is rejected.
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        AndroidCalendarProjection.Event after = AndroidCalendarProjection.project(result,
                context.getId(), Set.of()).events().stream()
                .filter(value -> value.original().equals(identity)
                        && (!identity.recurrenceId().isEmpty() || value.originalStart() == null))
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        // The result is checked by projecting the file again. Reminders are compared as sets
        // because the projection need not keep the file order.
        if (!new HashSet<>(after.reminders().stream()
                .map(AndroidCalendarProjection.Reminder::minutes).toList())
                .equals(new HashSet<>(expected))) {
            throw invalid();
        }
        return result;
    }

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
        String previous = propertyValue(topLevelProperty(
                ICalendarInvitationParser.unfold(component), "STATUS"));
        if (status.equals("CANCELLED")) {
            // A leading byte order mark is stripped before parsing components.
            int sequence = readCalendarObject(calendarComponents(input.startsWith("\ufeff")
                    ? input.substring(1) : input)).get(index).event.getSequence();
            String marker = propertyValue(topLevelProperty(
                    ICalendarInvitationParser.unfold(component), "X-MORGA-CANCEL"));
            // Reapplying cancellation must not append another marker for the same sequence.
            if (previous.equalsIgnoreCase("CANCELLED")
                    && marker.startsWith(sequence + "/")) {
                return input;
            }
            return cancelOriginalComponent(input, identity, sequence,
                    new Cancellation(sequence, UTC.format(originalEditNow()), ""));
        }
        // A missing STATUS counts as CONFIRMED, so setting CONFIRMED then changes nothing.
        if (status.equalsIgnoreCase(previous)
                || previous.isEmpty() && status.equals("CONFIRMED")) {
            return input;
        }
        String updated = replaceComponentProperty(component, "STATUS", status, true);
        // Leaving the cancelled state also drops the cancellation marker.
        updated = replaceComponentProperty(updated, "X-MORGA-CANCEL", null, true);
        String result = input.substring(0, span.start) + updated + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        return result;
    }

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
            if (end < component.length()) {
                int start = end;
                // A line may end in CRLF, LF or CR. The exact ending is kept so a rewrite keeps
                // the file's own line endings.
                if (component.charAt(end++) == '\r' && end < component.length()
                        && component.charAt(end) == '\n') {
                    end++;
                }
                ending = component.substring(start, end);
            }
            // Lines that start with a space or tab continue the previous line. They are folded
            // into the same property, and the offsets cover all physical lines.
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
            String name = separator > 0 ? logical.substring(0, separator).split(";", 2)[0] : "";
            properties.add(new PhysicalProperty(name,
                    separator > 0 ? logical.substring(0, separator) : "",
                    separator > 0 ? logical.substring(separator + 1).stripTrailing() : "",
                    depth, offset, end, ending));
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
        // Setting a property that occurs more than once at the top level is ambiguous, so it is
        // rejected.
        if (targets.size() > 1) {
            throw invalid();
        }
        if (!targets.isEmpty()) {
            PhysicalProperty target = targets.get(0);
            // A null value removes the line along with its ending. Otherwise the original header
            // with its parameters is kept.
            return component.substring(0, target.start)
                    + (value == null ? "" : target.header + ":" + value + target.ending)
                    + component.substring(target.end);
        }
        int insertion = properties.stream()
                .filter(candidate -> candidate.depth == 1
                        && candidate.name.equalsIgnoreCase("END"))
                .mapToInt(PhysicalProperty::start).findFirst().orElse(-1);
        String targetEnding = component.contains("\r\n") ? "\r\n"
                : component.contains("\n") ? "\n" : "\r";
        // A missing property is added before the component's own END only when optional. A
        // required one that is missing is always rejected.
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
        CalendarInvitation request = ICalendarInvitationParser.parse(input);
        // A blank METHOD is accepted. Any other method than REQUEST is rejected.
        if (!request.getMethod().isBlank() && !request.getMethod().equalsIgnoreCase("REQUEST")) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        Component component = components.stream().filter(value -> value.kind.equals("VEVENT"))
                .findFirst().orElseThrow(CalendarFileCodec::invalid);
        String recurrence = topLevelProperty(component.text, "RECURRENCE-ID");
        // A RECURRENCE-ID with a RANGE parameter is rejected.
        if (recurrence != null && !ICalendarInvitationParser.parameter(recurrence.substring(0,
                ICalendarInvitationParser.valueSeparator(recurrence)), "RANGE").isBlank()) {
            throw invalid();
        }
        FileEvent item = readEvent(component.text, fixedTimezoneOffsets(components));
        CalendarEventInfo event = item.event;
        if (event.getRecurrenceId().isBlank()) {
            return item;
        }
        // Normalize the recurrence id to a date or a UTC date-time.
        ZoneId zone = CalendarTimeZones.resolve(
                item.recurrenceZone.isBlank() ? event.getTimeZoneId() : item.recurrenceZone);
        Instant instant = CalDavEventReader.parseCalendarInstant(
                event.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid);
        // An eight-character id is a date and stays a date in the recurrence zone. Any other id is
        // written as a UTC date-time.
        String recurrenceId = event.getRecurrenceId().length() == 8
                ? DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate())
                : UTC.format(instant);
        return new FileEvent(new CalendarEventInfo(event, event.getStartEpochMillis(),
                event.getEndEpochMillis(), recurrenceId), "", "");
    }
}
