/*
 * Turns one calendar resource's raw text into rows shaped like Android calendar values, and
 * refuses with an Unsupported code whenever anything cannot be represented. The public entry
 * parses the text twice through CalendarFileCodec and checks that the components line up, share
 * one UID and contain exactly one master. It then has projectEvent build each row's value map,
 * attendees and reminders. Next, each RDATE period of the master becomes an extra override row
 * copied from the master row, unless an exception component or an EXDATE already covers that
 * instant. originalStatus maps a stored status code back to its iCalendar word.
 */
package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Projects one calendar resource into Android-calendar values.
public final class AndroidCalendarProjection {
    /**
     * Writes instants in compact UTC form ending in Z. It builds the native RDATE and EXDATE lists
     * and also tests RDATE periods against EXDATE entries, so both sides of that string comparison
     * depend on this one formatter.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);

    private AndroidCalendarProjection() { }

    /// A native Android-calendar projection failure or deliberate capability refusal.
    public static final class Unsupported extends IllegalArgumentException {
        private final String code;

        /**
         * The message is the fixed prefix followed by the code, while code() exposes the bare
         * code.
         */
        public Unsupported(String code) {
            super("device.calendar.projection." + code);
            this.code = code;
        }

        public String code() { return code; }
    }

    /// A supported reminder value as Android stores it.
    public record Reminder(int minutes, int method) { }

    /// A supported participant value as Android stores it.
    public record Attendee(String email, String name, int relationship, int type, int status) { }

    /// One Android row projected from one supported source component.
    public record Event(
            CalendarFileCodec.DocumentComponent original,
            Long originalStart,
            Map<String, String> values,
            List<Attendee> attendees,
            List<Reminder> reminders) { }

    /// One refusal-first projection of one resource.
    public record Resource(String uid, List<Event> events) { }

    /// Projects every component of one single-resource file.  Any unrepresentable property refuses the whole resource.
    public static Resource project(String raw, String timeZoneId, Set<String> ownIdentities) throws Exception {
        // Keeps the single-occurrence placeholder rule for RDATE-only series.
        return project(raw, timeZoneId, ownIdentities, true);
    }

    /// Projects every component of one single-resource file,
    /// optionally omitting the RRULE placeholder for an RDATE-only series.
    public static Resource project(
            String raw,
            String timeZoneId,
            Set<String> ownIdentities,
            boolean includeRdateRulePlaceholder) throws Exception {
        // The normalized zone context is passed to both parses so that they resolve floating times
        // the same way.
        String context = CalendarFileCodec.normalizeTimeZoneContext(timeZoneId);
        // Source components, used for their identities.
        List<CalendarFileCodec.DocumentComponent> documentComponents =
                CalendarFileCodec.originalDocumentComponents(raw, context);
        // Parsed events, read without a leading byte order mark.
        List<CalendarFileCodec.FileEvent> events = CalendarFileCodec.read(
                raw.startsWith("\uFEFF") ? raw.substring(1) : raw, context);
        // Components are later paired with parsed events by index, so the two counts must agree.
        // An empty resource has zero distinct UIDs and is refused here as well.
        if (documentComponents.size() != events.size()
                || documentComponents.stream()
                .map(CalendarFileCodec.DocumentComponent::uid).distinct().count() != 1) {
            throw new Unsupported("resource_identity");
        }
        Set<String> ownAddresses = new HashSet<>();
        for (String address : ownIdentities) {
            // Own addresses are compared trimmed and lower-cased. Blank entries are dropped, and
            // any CR or LF refuses the whole call.
            String normalized = address.trim().toLowerCase(Locale.ROOT);
            if (normalized.indexOf('\r') >= 0 || normalized.indexOf('\n') >= 0) {
                throw new Unsupported("participant_identity");
            }
            if (!normalized.isEmpty()) {
                ownAddresses.add(normalized);
            }
        }
        // The master is the single component with a blank RECURRENCE-ID. Zero or several such
        // components refuse the resource.
        List<CalendarFileCodec.FileEvent> masters = events.stream()
                .filter(event -> event.event().getRecurrenceId().isBlank()).toList();
        if (masters.size() != 1) {
            throw new Unsupported("master_identity");
        }
        CalendarEventInfo master = masters.get(0).event();
        List<Event> projected = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            CalendarFileCodec.FileEvent event = events.get(i);
            // Pairing by index assumes both parses keep the same component order. A UID mismatch
            // at any position refuses the resource.
            if (!documentComponents.get(i).uid().equals(event.event().getUid())) {
                throw new Unsupported("component_identity");
            }
            projected.add(projectEvent(
                    documentComponents.get(i), event, master, ownAddresses, includeRdateRulePlaceholder));
        }
        CalendarFileCodec.FileEvent masterFile = masters.get(0);
        // RDATE is read again from the master's own recurrence block and zone. Only VALUE=PERIOD
        // entries fill the periods map, so plain RDATE dates add no rows here.
        Dates rdate = dates(masterFile.recurrenceProperties(), "RDATE", master.isAllDay(),
                CalendarTimeZones.resolve(master.getTimeZoneId()));
        // Exactly one projected row has a null originalStart, because projectEvent sets it for
        // every exception and exactly one master exists.
        Event masterEvent = projected.stream()
                .filter(event -> event.originalStart() == null)
                .findFirst()
                .orElseThrow();
        String exdate = masterEvent.values().get("exdate");
        // EXDATE entries are kept as formatted UTC strings, so an RDATE start is matched by
        // formatting it with the same UTC formatter.
        Set<String> excluded = exdate == null
                ? Set.of()
                : new HashSet<>(Arrays.asList(exdate.split(",")));
        // A matching exception covers its original instant.
        Set<Long> physicalExceptionStarts = new HashSet<>();
        projected.stream()
                .filter(event -> event.originalStart() != null)
                .forEach(event -> physicalExceptionStarts.add(event.originalStart()));
        // For example, a period starting at epoch millis X is skipped when an exception row has
        // originalStart X or when EXDATE lists X in UTC form. Otherwise it becomes a standalone
        // row.
        for (Map.Entry<Long, Long> period : rdate.periods().entrySet()) {
            if (physicalExceptionStarts.contains(period.getKey())
                    || excluded.contains(UTC.format(Instant.ofEpochMilli(period.getKey())))) {
                continue;
            }
            // The row copies the master's values and then clears every recurrence field. It takes
            // dtend from the period end and uses its own start as originalInstanceTime, which
            // makes it a single override instance.
            LinkedHashMap<String, String> value = new LinkedHashMap<>(masterEvent.values());
            value.put("dtstart", period.getKey().toString());
            value.put("dtend", period.getValue().toString());
            value.put("duration", null);
            value.put("rrule", null);
            value.put("rdate", null);
            value.put("exdate", null);
            value.put("originalInstanceTime", period.getKey().toString());
            // dates() refuses periods for all-day series, so these rows are never all-day.
            value.put("originalAllDay", "0");
            projected.add(new Event(masterEvent.original(), period.getKey(),
                    Collections.unmodifiableMap(value), masterEvent.attendees(), masterEvent.reminders()));
        }
        // The returned list is an immutable copy.
        return new Resource(master.getUid(), List.copyOf(projected));
    }

    private static Event projectEvent(
            CalendarFileCodec.DocumentComponent originalComponent,
            CalendarFileCodec.FileEvent fileEvent,
            CalendarEventInfo master,
            Set<String> ownAddresses,
            boolean includeRdateRulePlaceholder)
            throws Exception {
        CalendarEventInfo event = fileEvent.event();
        String raw = event.rawCalendar();
        boolean exception = !event.getRecurrenceId().isBlank();
        // The event's zone drives all-day day conversion, the native RDATE and EXDATE values,
        // duration checks and reminders.
        ZoneId zone = CalendarTimeZones.resolve(event.getTimeZoneId());
        // All-day rows are stored on their UTC calendar days.
        long start = event.getStartEpochMillis();
        long end = event.getEndEpochMillis();
        // All-day bounds are converted to the local dates in the event zone and stored as those
        // dates' UTC midnights. An end that falls later on the same local day as the start
        // collapses to a zero length.
        if (event.isAllDay()) {
            start = dayMillis(Instant.ofEpochMilli(start).atZone(zone).toLocalDate());
            end = dayMillis(Instant.ofEpochMilli(end).atZone(zone).toLocalDate());
        }
        // Each value is a comma list of UTC timestamps, or null when the property is absent.
        String rdate = dates(fileEvent.recurrenceProperties(), "RDATE", event.isAllDay(), zone).nativeValues();
        String exdate = dates(fileEvent.recurrenceProperties(), "EXDATE", event.isAllDay(), zone).nativeValues();
        // Only a master with an RRULE or an RDATE counts as recurring. Exceptions always keep
        // dtend and get no duration.
        boolean recurring = !exception && (!event.getRecurrenceRule().isBlank() || rdate != null);
        String duration = null;
        if (recurring) {
            // The DURATION property only decides whether a duration is accepted. The stored value
            // always comes from the start-to-end difference.
            String providerDuration = CalendarMailScanner.property(raw, "DURATION");
            if (event.isAllDay()) {
                // For example, an all-day span of 2 * 86_400_000 ms gives "P2D". Spans shorter
                // than one day are refused.
                long days = Math.floorDiv(end - start, 86_400_000L);
                if (days < 1) {
                    throw new Unsupported("all_day_duration");
                }
                duration = "P" + days + "D";
            } else if (providerDuration.isEmpty()) {
                duration = elapsedDuration(start, end);
            } else if (!providerDuration.matches("(?i).*\\d[DW].*") || zone.getRules().isFixedOffset()) {
                // Day or week durations are refused in zones whose offset can change.
                duration = elapsedDuration(start, end);
            } else {
                throw new Unsupported("nominal_duration");
            }
            // RDATE together with an RRULE is accepted only when the rule is bounded by UNTIL or
            // COUNT, either at its start or after a semicolon.
            if (rdate != null
                    && !event.getRecurrenceRule().isBlank()
                    && !event.getRecurrenceRule().matches("(?i).*(?:^|;)(?:UNTIL|COUNT)=.*")) {
                throw new Unsupported("unbounded_rule_with_rdate");
            }
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("uid2445", event.getUid());
        values.put("title", event.getTitle());
        values.put("description", event.getDescription());
        values.put("eventLocation", event.getLocation());
        values.put("dtstart", Long.toString(start));
        // Recurring rows carry a duration instead of dtend.
        values.put("dtend", recurring ? null : Long.toString(end));
        values.put("duration", duration);
        values.put("allDay", event.isAllDay() ? "1" : "0");
        // All-day rows use UTC, which matches the UTC-midnight values stored by dayMillis.
        values.put("eventTimezone", event.isAllDay() ? "UTC" : androidZone(zone));
        // The end zone comes from the DTEND line's TZID. An end value ending in Z means UTC, and
        // without a TZID the event zone is used.
        String rawEnd = CalendarMailScanner.eventPropertyLine(raw, "DTEND");
        String endZone = rawEnd.isEmpty()
                ? ""
                : ICalendarInvitationParser.parameter(
                        rawEnd.substring(0, ICalendarInvitationParser.valueSeparator(rawEnd)), "TZID");
        String endValue = rawEnd.isEmpty()
                ? ""
                : rawEnd.substring(ICalendarInvitationParser.valueSeparator(rawEnd) + 1).trim();
        values.put("eventEndTimezone", event.isAllDay() || endValue.endsWith("Z")
                ? "UTC"
                : endZone.isEmpty() ? androidZone(zone) : androidZone(CalendarTimeZones.resolve(endZone)));
        // An RDATE-only series can get a single-occurrence placeholder rule.
        values.put("rrule", recurring && !event.getRecurrenceRule().isBlank()
                ? event.getRecurrenceRule()
                : recurring && includeRdateRulePlaceholder ? "FREQ=DAILY;COUNT=1" : null);
        values.put("rdate", rdate);
        values.put("exdate", exdate);
        values.put("exrule", null);
        values.put("organizer", event.getOrganizer());
        // An empty STATUS counts as confirmed, and any value other than the three named ones
        // refuses the row. originalStatus reverses the three named values.
        String status = CalendarMailScanner.property(raw, "STATUS").toUpperCase(Locale.ROOT);
        values.put("eventStatus", switch (status) {
            case "", "CONFIRMED" -> "1";
            case "TENTATIVE" -> "0";
            case "CANCELLED" -> "2";
            default -> throw new Unsupported("status");
        });
        // ShowAs names other than FREE and TENTATIVE all map to 0.
        values.put("availability", switch (event.getShowAs().name()) {
            case "FREE" -> "1";
            case "TENTATIVE" -> "2";
            default -> "0";
        });
        String classValue = CalendarMailScanner.property(raw, "CLASS").toUpperCase(Locale.ROOT);
        // A missing CLASS maps to 0, which keeps it apart from an explicit PUBLIC mapped to 3.
        values.put("accessLevel", switch (classValue) {
            case "" -> "0";
            case "PUBLIC" -> "3";
            case "PRIVATE" -> "2";
            case "CONFIDENTIAL" -> "1";
            default -> throw new Unsupported("classification");
        });
        List<Attendee> attendees = attendees(raw, event.getOrganizer());
        // attendees() already refuses repeated emails, so several matches can only come from
        // different own addresses. These are accepted when they share one status and refused when
        // their statuses differ.
        List<Integer> selfStates = attendees.stream()
                .filter(attendee -> ownAddresses.contains(attendee.email().toLowerCase(Locale.ROOT)))
                .map(Attendee::status)
                .distinct()
                .toList();
        if (selfStates.size() > 1) {
            throw new Unsupported("self_status");
        }
        values.put("selfAttendeeStatus", selfStates.isEmpty() ? "0" : selfStates.get(0).toString());
        // A row with no organizer counts as organized by the user.
        values.put("isOrganizer",
                event.getOrganizer().isEmpty()
                        || ownAddresses.contains(event.getOrganizer().toLowerCase(Locale.ROOT)) ? "1" : "0");
        // Reminders use the unconverted start, even for all-day rows, together with the event
        // zone.
        List<Reminder> alarms = reminders(raw, recurring, zone, event.getStartEpochMillis());
        values.put("hasAlarm", alarms.isEmpty() ? "0" : "1");
        values.put("hasAttendeeData", attendees.isEmpty() ? "0" : "1");
        // An exception's original instant follows the master's all-day flag. For an all-day master
        // the RECURRENCE-ID is read as a basic ISO date at UTC midnight; otherwise it is parsed as
        // a date-time with UTC as the fallback zone.
        Long originalStart = exception
                ? master.isAllDay()
                        ? dayMillis(LocalDate.parse(event.getRecurrenceId(), DateTimeFormatter.BASIC_ISO_DATE))
                        : CalDavEventReader.parseCalendarInstant(event.getRecurrenceId(), ZoneOffset.UTC)
                                .orElseThrow().toEpochMilli()
                : null;
        values.put("originalInstanceTime", originalStart == null ? null : originalStart.toString());
        values.put("originalAllDay", exception ? master.isAllDay() ? "1" : "0" : null);
        return new Event(originalComponent, originalStart,
                Collections.unmodifiableMap(values), attendees, alarms);
    }

    /**
     * Returns UTC-midnight millis for a date. For example, the day after the epoch day gives
     * 86_400_000.
     */
    private static long dayMillis(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * "Z" becomes "UTC", offset ids such as "+02:00" become "GMT+02:00", and region ids pass
     * through unchanged.
     */
    private static String androidZone(ZoneId zone) {
        String id = zone.getId();
        if (id.equals("Z")) return "UTC";
        return id.startsWith("+") || id.startsWith("-") ? "GMT" + id : id;
    }

    /**
     * Produces whole seconds, so 90_000 ms gives "PT90S". A span of 1_500 ms, or an end before the
     * start, is refused.
     */
    private static String elapsedDuration(long start, long end) {
        if (end < start || (end - start) % 1_000 != 0) {
            throw new Unsupported("duration_precision");
        }
        return "PT" + ((end - start) / 1_000) + "S";
    }

    /**
     * nativeValues is the comma list of UTC starts, or null. periods maps each RDATE period start
     * to its end in epoch millis.
     */
    private record Dates(String nativeValues, Map<Long, Long> periods) { }

    /**
     * Scans every line of the block whose property name equals name ignoring case, with TZID
     * overriding fallbackZone. Each comma value adds its start once, in first-seen order. All-day
     * values are read as plain dates at UTC midnight regardless of zone. A period is allowed only
     * for non-all-day RDATE with exactly one slash and an end after its start. A repeated start
     * with the same end is accepted, while a different end refuses.
     */
    private static Dates dates(String block, String name, boolean allDay, ZoneId fallbackZone) {
        LinkedHashSet<String> nativeValues = new LinkedHashSet<>();
        LinkedHashMap<Long, Long> periods = new LinkedHashMap<>();
        for (String line : block.split("\\R")) {
            if (line.isBlank()) continue;
            int separator = ICalendarInvitationParser.valueSeparator(line);
            String header = line.substring(0, separator);
            if (!header.split(";", 2)[0].equalsIgnoreCase(name)) continue;
            boolean periodValue = ICalendarInvitationParser.parameter(header, "VALUE")
                    .equalsIgnoreCase("PERIOD");
            String timeZoneId = ICalendarInvitationParser.parameter(header, "TZID");
            ZoneId zone = timeZoneId.isBlank() ? fallbackZone : CalendarTimeZones.resolve(timeZoneId);
            for (String value : line.substring(separator + 1).split(",")) {
                String[] part = value.split("/", -1);
                Instant start = allDay
                        ? LocalDate.parse(part[0], DateTimeFormatter.BASIC_ISO_DATE)
                                .atStartOfDay(ZoneOffset.UTC).toInstant()
                        : CalDavEventReader.parseCalendarInstant(part[0], zone)
                                .orElseThrow(() -> new Unsupported("recurrence_date"));
                nativeValues.add(UTC.format(start));
                if (periodValue) {
                    if (allDay || !name.equals("RDATE") || part.length != 2) {
                        throw new Unsupported("rdate_period");
                    }
                    Instant end = CalDavEventReader.periodEnd(start, part[1], zone);
                    if (end == null || !end.isAfter(start)) {
                        throw new Unsupported("rdate_period");
                    }
                    Long previous = periods.putIfAbsent(start.toEpochMilli(), end.toEpochMilli());
                    if (previous != null && previous != end.toEpochMilli()) {
                        throw new Unsupported("rdate_period_conflict");
                    }
                } else if (part.length != 1) {
                    // Without VALUE=PERIOD a slash is refused.
                    throw new Unsupported("recurrence_date");
                }
            }
        }
        return new Dates(nativeValues.isEmpty() ? null : String.join(",", nativeValues),
                Collections.unmodifiableMap(periods));
    }

    /**
     * Reads ATTENDEE lines from the first VEVENT's own lines, skipping nested components. Each
     * attendee needs an "@" and an address that is unique ignoring case. ROLE sets the type, and
     * CUTYPE RESOURCE or ROOM overrides it to 3. PARTSTAT sets the status. Unknown ROLE or
     * PARTSTAT values refuse the resource.
     */
    private static List<Attendee> attendees(String raw, String organizer) {
        List<Attendee> attendees = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        for (String line : topLevelLines(raw)) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator <= 0) continue;
            String header = line.substring(0, separator);
            if (!header.split(";", 2)[0].equalsIgnoreCase("ATTENDEE")) continue;
            String email = ICalendarInvitationParser.mailValue(line.substring(separator + 1));
            if (!email.contains("@") || !identities.add(email.toLowerCase(Locale.ROOT))) {
                throw new Unsupported("attendee_identity");
            }
            String role = ICalendarInvitationParser.parameter(header, "ROLE").toUpperCase(Locale.ROOT);
            int type = switch (role) {
                case "", "REQ-PARTICIPANT", "CHAIR" -> 1;
                case "OPT-PARTICIPANT" -> 2;
                case "NON-PARTICIPANT" -> 0;
                default -> throw new Unsupported("attendee_role");
            };
            String calendarUserType = ICalendarInvitationParser.parameter(header, "CUTYPE").toUpperCase(Locale.ROOT);
            if (calendarUserType.equals("RESOURCE") || calendarUserType.equals("ROOM")) {
                type = 3;
            }
            String cuaStatus = ICalendarInvitationParser.parameter(header, "PARTSTAT").toUpperCase(Locale.ROOT);
            int status = switch (cuaStatus) {
                case "", "NEEDS-ACTION" -> 3;
                case "ACCEPTED" -> 1;
                case "DECLINED" -> 2;
                case "TENTATIVE" -> 4;
                default -> throw new Unsupported("attendee_status");
            };
            // Only an absent marker or "0" is accepted, and "0" changes only the NEEDS-ACTION
            // status 3.
            String nativeStatus = ICalendarInvitationParser.parameter(header, "X-MORGA-NATIVE-STATUS");
            if (nativeStatus.isEmpty()) {
                // No native status marker: the PARTSTAT mapping stands.
            } else if (nativeStatus.equals("0")) {
                // A native status of 0 turns NEEDS-ACTION into status 0.
                if (status == 3) {
                    status = 0;
                }
            } else {
                throw new Unsupported("attendee_status");
            }
            // An attendee equal to the organizer, ignoring case, defaults to relationship 2 and
            // anyone else to 1. A single-digit 0 to 4 override replaces the default.
            int relationship = email.equalsIgnoreCase(organizer) ? 2 : 1;
            String nativeRelationship = ICalendarInvitationParser.parameter(
                    header, "X-MORGA-NATIVE-RELATIONSHIP");
            if (!nativeRelationship.isEmpty()) {
                if (!nativeRelationship.matches("[0-4]")) {
                    throw new Unsupported("attendee_relationship");
                }
                relationship = Integer.parseInt(nativeRelationship);
            }
            attendees.add(new Attendee(email,
                    ICalendarInvitationParser.parameter(header, "CN"), relationship, type, status));
        }
        return List.copyOf(attendees);
    }

    /**
     * Unfolds the text and collects the property lines of the first VEVENT at depth 1. Lines
     * before it and lines inside nested components are ignored, and collection stops at the END
     * that closes that VEVENT.
     */
    private static List<String> topLevelLines(String raw) {
        List<String> lines = new ArrayList<>();
        int depth = 0;
        for (String line : ICalendarInvitationParser.unfold(raw).split("\\R")) {
            switch (depth) {
                case 0 -> {
                    if (line.equalsIgnoreCase("BEGIN:VEVENT")) depth = 1;
                }
                case 1 -> {
                    if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
                    else if (line.regionMatches(true, 0, "END:", 0, 4)) { if (--depth == 0) return lines; }
                    else lines.add(line);
                }
                default -> {
                    if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
                    else if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
                }
            }
        }
        return lines;
    }

    /**
     * Walks the first VEVENT and converts each direct VALARM child at depth 2. It keeps only
     * ACTION, TRIGGER, REPEAT and DURATION from each alarm. A component nested inside an alarm, a
     * repeated kept property or a trigger that is not a start-related duration refuses the
     * resource. Other depth-2 components are ignored.
     */
    private static List<Reminder> reminders(
            String raw, boolean recurring, ZoneId eventZone, long eventStartEpochMillis) {
        List<Reminder> reminders = new ArrayList<>();
        int depth = 0;
        Map<String, String> alarm = null;
        for (String line : ICalendarInvitationParser.unfold(raw).split("\\R")) {
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) depth = 1;
            } else if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                if (++depth == 2 && line.equalsIgnoreCase("BEGIN:VALARM")) alarm = new LinkedHashMap<>();
                else if (alarm != null) throw new Unsupported("alarm_component");
            } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
                if (depth == 2 && alarm != null) {
                    reminders.add(reminder(alarm, recurring, eventZone, eventStartEpochMillis));
                    alarm = null;
                }
                if (--depth == 0) break;
            } else if (alarm != null && depth == 2) {
                int separator = ICalendarInvitationParser.valueSeparator(line);
                if (separator <= 0) throw new Unsupported("alarm_syntax");
                String header = line.substring(0, separator);
                String name = header.split(";", 2)[0].toUpperCase(Locale.ROOT);
                if (Set.of("ACTION", "TRIGGER", "REPEAT", "DURATION").contains(name)) {
                    if (alarm.put(name, line.substring(separator + 1)) != null) {
                        throw new Unsupported("alarm_duplicate");
                    }
                    if (name.equals("TRIGGER")) {
                        // Only start-related duration triggers are supported.
                        String related = ICalendarInvitationParser.parameter(header, "RELATED");
                        String valueKind = ICalendarInvitationParser.parameter(header, "VALUE");
                        if ((!related.isEmpty() && !related.equalsIgnoreCase("START"))
                                || (!valueKind.isEmpty() && !valueKind.equalsIgnoreCase("DURATION"))) {
                            throw new Unsupported("alarm_trigger");
                        }
                    }
                }
            }
        }
        // Two alarms that produce the same minutes and method are refused as duplicates.
        if (new HashSet<>(reminders).size() != reminders.size()) {
            throw new Unsupported("alarm_duplicate");
        }
        return List.copyOf(reminders);
    }

    private static Reminder reminder(
            Map<String, String> alarm, boolean recurring, ZoneId eventZone, long eventStartEpochMillis) {
        // Only a DISPLAY alarm without REPEAT or DURATION can be stored.
        if (!"DISPLAY".equalsIgnoreCase(alarm.get("ACTION"))
                || alarm.containsKey("REPEAT")
                || alarm.containsKey("DURATION")) {
            throw new Unsupported("alarm_action");
        }
        String trigger = alarm.getOrDefault("TRIGGER", "");
        // The sign is stripped before parsing. A trigger without "-" is accepted only when its
        // parsed length is zero.
        boolean beforeStart = trigger.startsWith("-");
        ICalendarInvitationParser.CalendarDuration parsed;
        try {
            parsed = ICalendarInvitationParser.calendarDuration(
                    beforeStart || trigger.startsWith("+") ? trigger.substring(1) : trigger);
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            throw new Unsupported("alarm_duration");
        }
        if (!beforeStart && (parsed.days() != 0 || parsed.elapsed() != null
                && !parsed.elapsed().isZero())) {
            throw new Unsupported("alarm_after_start");
        }
        // Day parts of a trigger in a zone whose offset can change are refused for recurring rows.
        if (recurring && !eventZone.getRules().isFixedOffset()
                && parsed.days() != 0) {
            throw new Unsupported("alarm_nominal_days");
        }
        Instant fire;
        try {
            Instant start = Instant.ofEpochMilli(eventStartEpochMillis);
            // Days are subtracted on the zoned date-time, then the elapsed part on the instant.
            // For example, -PT15M fires 900 s before the start, which gives 15 minutes with method
            // 1.
            fire = start.atZone(eventZone).minusDays(parsed.days()).toInstant();
            if (parsed.elapsed() != null) {
                fire = fire.minus(parsed.elapsed());
            }
            Duration offset = Duration.between(fire, start);
            // The offset must be non-negative whole minutes, so a trigger of -PT30S is refused.
            if (offset.isNegative() || offset.getNano() != 0 || offset.getSeconds() % 60 != 0) {
                throw new Unsupported("alarm_precision");
            }
            long minutes = offset.toMinutes();
            if (minutes > Integer.MAX_VALUE) {
                throw new Unsupported("alarm_range");
            }
            return new Reminder((int) minutes, 1);
        } catch (DateTimeException | ArithmeticException invalid) {
            throw new Unsupported("alarm_range");
        }
    }

    /// Maps an Android event status back to its iCalendar STATUS value.
    public static String originalStatus(String androidStatus) {
        return switch (androidStatus) {
            case "0" -> "TENTATIVE";
            case "1" -> "CONFIRMED";
            case "2" -> "CANCELLED";
            default -> throw new Unsupported("status");
        };
    }
}
