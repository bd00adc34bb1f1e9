package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CalendarFileCodec {

    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

    public record FileEvent(CalendarEventInfo event, String recurrenceProperties,
                            String recurrenceZone) {
    }

    public record ExportEvent(CalendarEventPayload event, String recurrenceProperties,
                              String recurrenceId, Cancellation cancellation) {
    }

    private record Component(String kind, String text) {
    }

    private static final Set<String> TIMEZONE_PROPERTIES = Set.of("DTSTART", "DTEND", "RECURRENCE-ID",
            "RDATE", "EXDATE");

    static Map<String, String> fixedTimezoneOffsets(String timeZoneComponents) {
        if (timeZoneComponents.isBlank()) {
            return Map.of();
        }
        return fixedTimezoneOffsets(calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + timeZoneComponents + "END:VCALENDAR\r\n"));
    }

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

    private static List<FileEvent> readCalendarObject(List<Component> components,
                                                      ZoneId defaultTimeZone) throws Exception {
        Map<String, String> fixedOffsets = fixedTimezoneOffsets(components);
        ArrayList<FileEvent> events = new ArrayList<>();
        for (Component item : components) {
            if (item.kind().equals("VEVENT")) {
                events.add(readEvent(item.text(), fixedOffsets, defaultTimeZone));
            }
        }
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
            if (master == null || master.event.getRecurrenceRule().isBlank()
                    && master.recurrenceProperties.isBlank()) {
                throw invalid();
            }
            // An override's RECURRENCE-ID must match the master's value type: an 8-character value
            // is a DATE, so it is accepted only for an all-day master, and a date-time only for a
            // timed one.
            if (event.getRecurrenceId().length() == 8 != master.event.isAllDay()) {
                throw invalid();
            }
            // The override's own TZID wins; without one, its RECURRENCE-ID is read in the master's
            // zone, because the id names a slot in the master's series.
            ZoneId zone = CalendarTimeZones.resolve(item.recurrenceZone.isBlank()
                    ? master.event.getTimeZoneId()
                    : item.recurrenceZone);
            Instant original = CalDavEventReader.parseCalendarInstant(event.getRecurrenceId(), zone)
                    .orElseThrow(CalendarFileCodec::invalid);
            // Overrides are stored with a canonical id: a date such as 20240315 for all-day
            // series, otherwise the UTC instant such as 20240315T090000Z. Its recurrence fields
            // are cleared, so an override never carries its own rule.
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

    private static FileEvent readEvent(String component, Map<String, String> fixedOffsets,
                                       ZoneId defaultTimeZone) throws Exception {
        // Only when some VTIMEZONE maps to a fixed offset are TZID parameters rewritten, and only
        // on properties of the event itself (depth 1), never inside nested components such as
        // VALARM.
        if (!fixedOffsets.isEmpty()) {
            StringBuilder normalized = new StringBuilder();
            int depth = 0;
            // This pass splits on CRLF only, while the validation pass below splits on any line
            // break; both must see the same lines for depth counting to agree.
            for (String line : component.split("\\r\\n")) {
                if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                    depth++;
                }
                if (depth == 1 && TIMEZONE_PROPERTIES.contains(
                        line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT))) {
                    line = mapTimezoneParameter(line, fixedOffsets::get);
                }
                normalized.append(line).append("\r\n");
                // Depth drops after the line is appended, so the END line of a nested component
                // still counts as inside it.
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
        // Depth 1 is the VEVENT itself; nested components are skipped for property checks.
        for (String line : component.split("\\R")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                depth++;
            } else if (upper.startsWith("END:")) {
                depth--;
            } else if (depth == 1 && !line.isBlank()) {
                int colon = ICalendarInvitationParser.valueSeparator(line);
                // A value separator at position 0 or missing means there is no property name,
                // which is rejected.
                if (colon <= 0) {
                    throw invalid();
                }
                String left = line.substring(0, colon);
                String property = left.split(";", 2)[0].toUpperCase(Locale.ROOT);
                if (property.equals("EXRULE")) {
                    throw unsupportedRecurrence();
                }
                if (property.equals("RRULE")) {
                    // At most one RRULE is accepted; a second one makes the file invalid rather
                    // than being merged.
                    if (hasRule) {
                        throw invalid();
                    }
                    validateRule(line.substring(colon + 1).toUpperCase(Locale.ROOT));
                    hasRule = true;
                }
                if (property.equals("RECURRENCE-ID")) {
                    // A RANGE parameter such as THISANDFUTURE changes a whole tail of the series
                    // and is not supported.
                    if (!ICalendarInvitationParser.parameter(left, "RANGE").isBlank()) {
                        throw unsupportedRecurrence();
                    }
                    recurrenceZone = ICalendarInvitationParser.parameter(left, "TZID");
                }
                if (property.equals("RDATE") || property.equals("EXDATE")) {
                    String zone = ICalendarInvitationParser.parameter(left, "TZID");
                    if (!zone.isBlank()) {
                        // Resolving here only checks that the zone can be resolved; the result is
                        // discarded.
                        CalendarTimeZones.resolve(zone);
                    }
                    // RDATE and EXDATE lines are kept verbatim so they can be expanded and written
                    // back later.
                    recurrenceProperties.append(line).append("\r\n");
                }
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
        // An end before the start, or more than 20 attachments, rejects the event.
        if (event.getEndEpochMillis() < event.getStartEpochMillis()
                || event.getAttachments().size() > 20) {
            throw invalid();
        }
        // An override must not itself recur: a RECURRENCE-ID together with RRULE, RDATE or EXDATE
        // is refused.
        if (!event.getRecurrenceId().isBlank() && (hasRule || recurrenceProperties.length() != 0)) {
            throw unsupportedRecurrence();
        }
        validateRecurrenceDates(recurrenceProperties.toString(), event);
        return new FileEvent(new CalendarEventInfo(event), recurrenceProperties.toString(),
                recurrenceZone);
    }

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
                // Each date must use the same value type as DTSTART: DATE values of 8 characters
                // only for all-day events.
                if (period[0].length() == 8 != event.isAllDay()) {
                    throw invalid();
                }
                Instant start = CalDavEventReader.parseCalendarInstant(period[0], zone)
                        .orElseThrow(CalendarFileCodec::invalid);
                // A start/end period is accepted only on timed RDATE lines with VALUE=PERIOD, and
                // its end must be strictly after its start.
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

    private static void validateRule(String rule) {
        HashMap<String, String> parts = new HashMap<>();
        // A limit of -1 keeps empty parts, so a trailing or doubled semicolon yields an empty part
        // that fails the check below.
        for (String part : rule.split(";", -1)) {
            String[] fields = part.split("=", 2);
            if (fields.length != 2 || fields[1].isBlank()
                    || parts.putIfAbsent(fields[0], fields[1]) != null) {
                throw invalid();
            }
        }
        // Only these frequencies and BY-parts are supported; anything else, including a missing
        // FREQ, raises the unsupported-rule message instead of the invalid-file message.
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
            // COUNT and INTERVAL are 1 to 999999999; up to nine digits keeps the value within int
            // range.
            if (parts.containsKey(key) && !parts.get(key).matches("[1-9][0-9]{0,8}")) {
                throw invalid();
            }
        }
        boolean yearly = "YEARLY".equals(parts.get("FREQ"));
        boolean byDay = parts.containsKey("BYDAY");
        boolean byMonthDay = parts.containsKey("BYMONTHDAY");
        // BYSETPOS needs another BY-part to select from.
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
        if (byDay) {
            // Ordinals on BYDAY: yearly allows up to ±53 (for example -1SU or 20MO), monthly up to
            // ±5, and other frequencies none at all.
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
            // Yearly BYSETPOS may reach ±366; every other case is limited to ±1 through ±31. Zero
            // is never allowed.
            String range = yearly && key.equals("BYSETPOS")
                    ? "(?:[1-9]|[1-9][0-9]|[12][0-9]{2}|3[0-5][0-9]|36[0-6])"
                    : "(?:[1-9]|[12][0-9]|3[01])";
            for (String item : parts.get(key).split(",", -1)) {
                if (!item.matches("[+-]?" + range)) {
                    throw invalid();
                }
            }
        }
        // UNTIL is read as UTC when it has no zone suffix.
        if (parts.containsKey("UNTIL")
                && CalDavEventReader.parseCalendarInstant(parts.get("UNTIL"), ZoneOffset.UTC).isEmpty()) {
            throw invalid();
        }
    }

    private static IllegalArgumentException unsupportedRecurrence() {
        return new IllegalArgumentException(
                "Diese Datei verwendet eine noch nicht unterstützte Kalenderregel.");
    }

    public static List<CalendarEventInfo> occurrences(CalendarEventPayload master,
                                                      String recurrenceProperties,
                                                      List<String> exceptions,
                                                      long from,
                                                      long to)
            throws Exception {
        // The master is reduced to timing and rule fields before expansion; other fields are left
        // empty.
        CalendarEventInfo base = new CalendarEventInfo(new CalendarInvitation("",
                master.getUid(), master.getSequence(), "", "", "", "", List.of(),
                master.getStartEpochMillis(), master.getEndEpochMillis(), master.getTimeZoneId(),
                master.getRecurrenceRule(), "", null, List.of(), "", "", master.isAllDay()));
        List<CalendarEventInfo> occurrences = CalDavEventReader.expandLocal(base,
                recurrenceProperties, exceptions, from, to);
        if (!base.isAllDay()) {
            return occurrences;
        }
        // All-day occurrences get a date recurrence id in the event's zone, matching the form used
        // for overrides on import.
        ZoneId zone = CalendarDates.zoneOrLocal(base.getTimeZoneId().trim());
        return occurrences.stream()
                .map(event -> new CalendarEventInfo(event, event.getStartEpochMillis(),
                        event.getEndEpochMillis(),
                        DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(
                                event.getStartEpochMillis()).atZone(zone).toLocalDate())))
                .toList();
    }

    public static String write(List<ExportEvent> events) {
        return write(events, "", "", true);
    }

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

    static String writeNative(List<ExportEvent> events, List<String> properties,
                              List<String> endZones) {
        if (events.size() != properties.size() || events.size() != endZones.size()) {
            throw invalid();
        }
        return write(events, "", "", true, new NativeExport(properties, endZones));
    }

    private record NativeExport(List<String> properties, List<String> endZones) {
    }

    private static String write(List<ExportEvent> events, String method, String comment,
                                boolean entireEvent, NativeExport nativeExport) {
        StringBuilder result = new StringBuilder();
        LinkedHashMap<String, String> zones = new LinkedHashMap<>();
        HashMap<String, ZoneId> seriesZones = new HashMap<>();
        for (ExportEvent entry : events) {
            // Only timed series masters in a plain export register their zone, so overrides in the
            // same export can write RECURRENCE-ID as local time in that zone.
            if (method.isBlank() && entry.recurrenceId.isBlank() && !entry.event.isAllDay()
                    && isSeries(entry)) {
                seriesZones.put(entry.event.getUid(), eventZone(entry.event));
            }
        }
        CalDavEventWriter writer = new CalDavEventWriter();
        int nativeIndex = 0;
        for (ExportEvent entry : events) {
            String eventComment = entry.cancellation == null ? comment : entry.cancellation.comment();
            // The writer emits DTSTART and DTEND in UTC form; for series and native exports those
            // exact lines are replaced with zone-local ones so that recurrences keep their
            // wall-clock time across daylight-saving changes.
            String single = writer.compose(entry.event, method, eventComment, entireEvent);
            if (!entry.event.isAllDay() && (isSeries(entry) || nativeExport != null)) {
                ZoneId zone = eventZone(entry.event);
                // In native export, a non-blank end zone lets DTEND use a different zone than
                // DTSTART.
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
                // STATUS is removed in native export so the stored native properties appended
                // below are the only ones written.
                single = withoutEventProperties(single, Set.of("STATUS"));
            }
            int end = single.lastIndexOf("END:VEVENT");
            result.append(single, single.indexOf("BEGIN:VEVENT"), end);
            if (!entry.recurrenceId.isBlank()) {
                appendRecurrenceId(result, entry.recurrenceId,
                        seriesZones.get(entry.event.getUid()), zones);
            }
            if (entry.cancellation != null && method.isBlank()) {
                result.append("STATUS:CANCELLED\r\n");
                String stamp = entry.cancellation.stamp();
                // The cancel marker is written only when the stamp is empty or a UTC timestamp
                // such as 20240315T090000Z.
                if (stamp.isEmpty() || stamp.matches("[0-9]{8}T[0-9]{6}Z")) {
                    result.append("X-MORGA-CANCEL:").append(entry.cancellation.sequence())
                            .append('/').append(stamp).append("\r\n");
                }
            }
            for (String property : entry.recurrenceProperties.split("\\r?\\n")) {
                if (!property.isBlank()) {
                    result.append(mapTimezoneParameter(property,
                            id -> registerTimeZone(CalendarTimeZones.resolve(id), zones))).append("\r\n");
                }
            }
            if (nativeExport != null) {
                // The native index advances once per event, so properties and end zones must be in
                // the same order as events.
                result.append(nativeExport.properties.get(nativeIndex++));
            }
            result.append("END:VEVENT\r\n");
        }
        StringBuilder calendar = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        if (!method.isBlank()) {
            calendar.append("METHOD:").append(method).append("\r\n");
        }
        // VTIMEZONE blocks come before all events, in the order they were first used.
        zones.values().forEach(calendar::append);
        return fold(calendar.append(result).append("END:VCALENDAR\r\n"));
    }

    private static String exportDateTime(String name, long millis, ZoneId zone, Map<String, String> zones) {
        // A zone that is fixed at UTC is written with the Z form instead of a TZID.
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

    private static ZoneId eventZone(CalendarEventPayload event) {
        return CalendarTimeZones.resolve(event.getTimeZoneId().isBlank() ? "UTC" : event.getTimeZoneId());
    }

    private static void appendRecurrenceId(StringBuilder result, String id, ZoneId zone,
                                           Map<String, String> zones) {
        if (zone != null && id.endsWith("Z") && (!zone.getRules().isFixedOffset()
                || !zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC))) {
            Instant original = Instant.from(UTC.parse(id));
            LocalDateTime local = original.atZone(zone).toLocalDateTime();
            // If the local time does not map back to the same instant, for example inside a
            // daylight-saving gap or overlap, the UTC form is written instead.
            if (local.atZone(zone).toInstant().equals(original)) {
                result.append("RECURRENCE-ID;TZID=").append(registerTimeZone(zone, zones)).append(':')
                        .append(LOCAL.format(local)).append("\r\n");
                return;
            }
        }
        result.append(id.length() == 8 ? "RECURRENCE-ID;VALUE=DATE:" : "RECURRENCE-ID:")
                .append(id).append("\r\n");
    }

    private static String registerTimeZone(ZoneId zone, Map<String, String> zones) {
        // Fixed-offset zones get a synthetic VTIMEZONE; for example +05:30 becomes TZID
        // MOrga/UTC+0530.
        if (zone.getRules().isFixedOffset()) {
            return registerFixedZone(zone.getRules().getOffset(Instant.EPOCH), zones);
        }
        zones.computeIfAbsent(zone.getId(), id -> SchedulingTimeZone.write(zone));
        return zone.getId();
    }

    private static String registerFixedZone(ZoneOffset offset, Map<String, String> zones) {
        // ZoneOffset.UTC has the id "Z", so it is spelled +0000 here explicitly.
        String value = offset.equals(ZoneOffset.UTC) ? "+0000" : offset.getId().replace(":", "");
        String id = "MOrga/UTC" + value;
        zones.putIfAbsent(id, "BEGIN:VTIMEZONE\r\nTZID:" + id
                + "\r\nBEGIN:STANDARD\r\nDTSTART:00010101T000000\r\nTZOFFSETFROM:"
                + value + "\r\nTZOFFSETTO:" + value + "\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n");
        return id;
    }

    // Folds content lines so that no line exceeds 75 octets in UTF-8.
    private static String fold(StringBuilder result) {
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
            // A continuation line starts with one space, which counts toward its 75 octets; a code
            // point is never split across lines.
            if (bytes + width > 75) {
                folded.append("\r\n ");
                bytes = 1;
            }
            folded.appendCodePoint(codePoint);
            bytes += width;
        }
        return folded.toString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Die Datei enthält keine gültigen iCalendar-Termine.");
    }
}
