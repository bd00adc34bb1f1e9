package de.teltedex.caldavmail.protocol;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CalendarFileCodec {
    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}
    public record DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) {}

    private record Component(String kind, String text) {}

    private record PhysicalProperty(String name, String header, String value, int depth, int start, int end,
            String ending) {}

    public record OriginalReplyScheduling(String text, String agent) {}

    private record PhysicalEvent(int start, int end) {}

    private record PhysicalComponent(String kind, int start, int end) {}

    /**
     * Returns the document plus its effective organizer schedule agent. When the agent is SERVER
     * and autoScheduling is off, every VEVENT's ORGANIZER is rewritten to SCHEDULE-AGENT=CLIENT
     * and CLIENT is reported.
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
            var organizer = topLevelProperty(component.text, "ORGANIZER");
            if (organizer == null) throw invalid();
            int colon = ICalendarInvitationParser.valueSeparator(organizer);
            if (colon < 0 || organizer.substring(colon + 1).isBlank()) throw invalid();
            var agents = propertyParameters(organizer).stream()
                    .filter(parameter -> parameter.split("=", 2)[0].equalsIgnoreCase("SCHEDULE-AGENT"))
                    .toList();
            // A repeated SCHEDULE-AGENT parameter on one ORGANIZER is ambiguous, so it is rejected
            // instead of picking one of them.
            if (agents.size() > 1) throw invalid();
            // A missing SCHEDULE-AGENT is treated as SERVER.
            var current = agents.isEmpty() ? "SERVER" : ICalendarInvitationParser.parameter(
                    organizer.substring(0, colon), "SCHEDULE-AGENT").toUpperCase(Locale.ROOT);
            if (!current.matches("[A-Z0-9-]+")) throw invalid();
            // Every VEVENT must carry the same schedule agent and the same organizer address,
            // compared case-insensitively. A document that mixes them is rejected.
            if (agent != null && (!current.equals(agent) ||
                    !organizer.substring(colon + 1).equalsIgnoreCase(address))) throw invalid();
            agent = current;
            address = organizer.substring(colon + 1);
            int depth = 0;
            int matches = 0;
            var updated = new StringBuilder();
            for (var line : ICalendarInvitationParser.unfold(component.text).split("\r\n")) {
                if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
                // Only ORGANIZER lines directly inside the VEVENT count (depth 1). An ORGANIZER
                // inside a nested component such as a VALARM is neither counted nor rewritten.
                if (depth == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase("ORGANIZER")) {
                    matches++;
                    // The colon offset comes from the folded ORGANIZER property found earlier.
                    // Reusing it on the unfolded line depends on that property starting at the
                    // same column in both forms.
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
        // A document with no VEVENT leaves agent null and is rejected.
        if (agent == null) throw invalid();
        if (agent.equals("SERVER") && !autoScheduling) {
            var result = input;
            var spans = physicalEvents(input);
            // Splice from the last span backwards so each replacement leaves the start and end
            // offsets of the earlier spans unchanged. This relies on physicalEvents returning the
            // VEVENTs in the same order as the filtered components, so replacements.get(index)
            // matches span index.
            for (int index = spans.size() - 1; index >= 0; index--) {
                var span = spans.get(index);
                result = result.substring(0, span.start) + replacements.get(index)
                        + result.substring(span.end);
            }
            // A rewrite must leave every component's UID, recurrence id, value type and zone as
            // they were. If anything shifted, the whole call fails rather than returning a changed
            // document.
            if (!originalDocumentComponents(result).equals(identities)) throw invalid();
            return new OriginalReplyScheduling(result, "CLIENT");
        }
        // Agents other than SERVER or CLIENT are reported as NONE, and the input comes back
        // untouched.
        return new OriginalReplyScheduling(input, Set.of("SERVER", "CLIENT").contains(agent)
                ? agent : "NONE");
    }

    public static String materializeOriginalOccurrence(
            String input, DocumentComponent identity, String recurrenceId, String recurrenceZone) throws Exception {
        return materializeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, false);
    }

    public static String materializeOriginalOccurrence(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone, boolean includeExcluded) throws Exception {
        var identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        // Only a master (one with an empty recurrence id) can be materialized, and a target
        // recurrence id is required.
        if (index < 0 || !identity.recurrenceId().isEmpty() || recurrenceId == null || recurrenceId.isBlank()) {
            throw invalid();
        }
        var source = input.startsWith("\uFEFF") ? input.substring(1) : input;
        var components = calendarComponents(source);
        var master = readCalendarObject(components).get(index);
        if (master.event.isCancelled() || (master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank())) throw invalid();
        boolean allDay = master.event.isAllDay();
        // The recurrence id format must match the master's value type: a bare yyyyMMdd date for
        // all-day events, otherwise a date-time with an optional trailing Z.
        if (allDay ? !recurrenceId.matches("[0-9]{8}") : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?")) {
            throw invalid();
        }
        var zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        // All-day ids are always read in the master's zone. A blank recurrenceZone also falls back
        // to the master's zone.
        var inputZone = allDay || recurrenceZone.isBlank() ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, inputZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        // An override already present for the same UID and recurrence is rejected, since a second
        // one would duplicate it.
        boolean exists = identities.stream().anyMatch(entry -> entry.uid().equals(identity.uid()) &&
                !entry.recurrenceId().isEmpty() && (allDay ? entry.recurrenceId().equals(recurrenceId) :
                        CalendarMailDavService.sameRecurrence(entry.recurrenceId(), entry.timeZone(),
                                recurrenceId, recurrenceZone)));
        if (exists) throw invalid();
        // With includeExcluded, EXDATE lines are removed before expanding, so an occurrence that
        // was excluded can still be materialized.
        String recurrence = includeExcluded ? withoutEventProperties(
                "BEGIN:VEVENT\r\n" + master.recurrenceProperties + "END:VEVENT\r\n",
                Set.of("EXDATE")) : master.recurrenceProperties;
        // Expanding over the one-millisecond window [start, start+1) only returns an occurrence
        // that begins exactly at start.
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
        String dates = propertyAt("DTSTART", originalStart, start, zone, allDay) + "\r\n" +
                propertyAt("DTEND", originalStart, occurrence.getEndEpochMillis(), zone, allDay) + "\r\n" +
                propertyAt("RECURRENCE-ID", originalStart, start, zone, allDay) + "\r\n";
        // The override copies the master without its recurrence and date properties, then appends
        // DTSTART, DTEND and RECURRENCE-ID for the chosen occurrence.
        var override = appendEventProperties(withoutEventProperties(masterText, Set.of(
                "DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE",
                "RECURRENCE-ID")), dates);
        // The override is inserted before the closing END:VCALENDAR line.
        var end = Pattern.compile("(?im)^END:VCALENDAR\\r?$").matcher(input);
        if (!end.find()) throw invalid();
        var result = input.substring(0, end.start()) + fold(new StringBuilder(override)) + input.substring(end.start());
        var after = originalDocumentComponents(result);
        // Exactly one component must be added, at the end, and the existing component list must be
        // unchanged.
        if (after.size() != identities.size() + 1 || !after.subList(0, identities.size()).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    public static String excludeOriginalOccurrence(
            String input, DocumentComponent identity, String recurrenceId, String recurrenceZone) throws Exception {
        return excludeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, false);
    }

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
        // positive asks whether the instant belongs to the series with EXDATE ignored. live asks
        // whether it is still produced once EXDATE is applied.
        boolean positive = (!master.event.getRecurrenceRule().isBlank() ||
                !master.recurrenceProperties.isBlank()) && CalDavEventReader.expandLocal(master.event,
                        positiveProperties, List.of(), start, end).stream()
                .anyMatch(occurrence -> occurrence.getStartEpochMillis() == start);
        boolean live = CalDavEventReader.expandLocal(master.event, master.recurrenceProperties,
                List.of(), start, end).stream().anyMatch(occurrence -> occurrence.getStartEpochMillis() == start);
        int exceptionIndex = -1;
        for (int i = 0; i < identities.size(); i++) {
            var entry = identities.get(i);
            if (entry.uid().equals(identity.uid()) && !entry.recurrenceId().isEmpty() &&
                    (allDay ? entry.recurrenceId().equals(recurrenceId) :
                            CalendarMailDavService.sameRecurrence(entry.recurrenceId(), entry.timeZone(),
                                    recurrenceId, recurrenceZone))) {
                // Two overrides for the same recurrence are ambiguous and are rejected.
                if (exceptionIndex >= 0) throw invalid();
                exceptionIndex = i;
            }
        }
        // An instant outside the positive series may only be removed by deleting its override, and
        // never when positiveOnly is set.
        if ((!positive && (positiveOnly || exceptionIndex < 0))) throw invalid();
        // An instant that is already excluded and has no override leaves the document as it is.
        if (!live && exceptionIndex < 0) return input;
        var result = input;
        if (exceptionIndex >= 0) {
            var span = physicalEvents(input).get(exceptionIndex);
            result = result.substring(0, span.start) + result.substring(span.end);
        }
        if (live) {
            var masterText = components.stream().filter(component -> component.kind.equals("VEVENT")).toList()
                    .get(masterIndex).text;
            var originalStart = topLevelProperty(masterText, "DTSTART");
            if (originalStart == null) throw invalid();
            String exclusion = propertyAt("EXDATE", originalStart, start, zone, allDay) + "\r\n";
            var updated = fold(new StringBuilder(appendEventProperties(masterText, exclusion)));
            // Once the exception is removed, a master that came after it moves down one place in
            // the span list.
            var masterSpan = physicalEvents(result).get(masterIndex -
                    (exceptionIndex >= 0 && exceptionIndex < masterIndex ? 1 : 0));
            result = result.substring(0, masterSpan.start) + updated + result.substring(masterSpan.end);
        }
        var expected = new ArrayList<>(identities);
        // The expected result is the original list minus the deleted override. The master's
        // identity stays the same after an EXDATE is added.
        if (exceptionIndex >= 0) expected.remove(exceptionIndex);
        if (!originalDocumentComponents(result).equals(expected)) throw invalid();
        return result;
    }

    public record OriginalSeriesBoundary(
            long startEpochMillis,
            int generatedBefore,
            List<DocumentComponent> exceptionsBefore,
            List<DocumentComponent> exceptionsFollowing,
            List<OriginalSeriesDatePartition> dateProperties
    ) {}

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
        var identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.recurrenceId().isEmpty() || newUid == null || newUid.isBlank() ||
                newUid.equals(identity.uid()) || newUid.chars().anyMatch(value -> value < 0x20 || value == 127)) {
            throw invalid();
        }
        var selected = physicalEvents(input).get(index);
        var result = new StringBuilder();
        int offset = 0;
        // Components other than the selected VEVENT and the VTIMEZONEs are dropped. Text between
        // components is kept.
        for (var part : physicalComponents(input)) {
            result.append(input, offset, part.start);
            if (part.start == selected.start && part.kind.equals("VEVENT")) {
                result.append(replaceComponentProperty(input.substring(part.start, part.end), "UID",
                        originalExportText(newUid), false));
            } else if (part.kind.equals("VTIMEZONE")) {
                result.append(input, part.start, part.end);
            }
            offset = part.end;
        }
        result.append(input, offset, input.length());
        var expected = new DocumentComponent(newUid, "", identity.valueType(), identity.timeZone());
        var fork = result.toString();
        // The fork must contain exactly one master, with the new UID and the old value type and
        // zone.
        if (!originalDocumentComponents(fork).equals(List.of(expected))) throw invalid();
        return fork;
    }

    /**
     * Fork the master and turn RDATE periods whose start is neither a new child nor
     * excluded into plain DATE-TIME values.
     */
    public static String forkOriginalMasterForNative(String input, DocumentComponent identity, String newUid,
            Set<Long> actualNewChildren) throws Exception {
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
        // Properties are replaced from last to first so the offsets of earlier properties stay
        // valid.
        for (int index = properties.size() - 1; index >= 0; index--) {
            var property = properties.get(index);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("RDATE")) continue;
            var plain = new ArrayList<String>();
            var exact = new ArrayList<String>();
            // Each comma-separated RDATE token is resolved on its own, inside a minimal calendar
            // that includes the document's VTIMEZONEs, so its start instant can be found.
            for (var token : property.value.split(",", -1)) {
                var rdateSource = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" +
                        zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token +
                        "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
                var starts = CalDavEventReader.recurrenceDates(rdateSource, "RDATE", zone, true);
                if (starts.size() != 1) throw invalid();
                long start = starts.keySet().iterator().next();
                // A period that is neither a new child nor excluded keeps only its start value.
                // Any other token is kept exactly as written.
                if (token.contains("/") && !actualNewChildren.contains(start) && !exceptions.contains(start)) {
                    plain.add(token.substring(0, token.indexOf('/')));
                } else {
                    exact.add(token);
                }
            }
            if (plain.isEmpty()) continue;
            var replacement = new StringBuilder();
            if (!exact.isEmpty()) {
                replacement.append(property.header).append(':').append(String.join(",", exact)).append("\r\n");
            }
            replacement.append(mergePropertyParameters(property.header + ":" + property.value,
                    "RDATE;VALUE=DATE-TIME:" + String.join(",", plain), Set.of("VALUE"))).append("\r\n");
            // Output line breaks follow the property's original line ending, and default to CRLF
            // when it had none.
            var ending = property.ending.isEmpty() ? "\r\n" : property.ending;
            changed.replace(property.start, property.end, fold(replacement).replace("\r\n", ending));
        }
        var result = fork.substring(0, span.start) + changed + fork.substring(span.end);
        if (!originalDocumentComponents(result).equals(originalDocumentComponents(fork))) throw invalid();
        return result;
    }

    /**
     * Find the instant where the series ends when its RRULE is replaced by the shortened
     * rule, and return the series boundary at that instant.
     */
    public static OriginalSeriesBoundary originalFollowingSplitBoundary(
            String input, DocumentComponent identity, String shortenedRule) throws Exception {
        var identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.recurrenceId().isEmpty() || shortenedRule == null) throw invalid();
        var components = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
        var events = readCalendarObject(components);
        var master = events.get(index);
        var previousRule = master.event.getRecurrenceRule().toUpperCase(Locale.ROOT);
        shortenedRule = shortenedRule.toUpperCase(Locale.ROOT);
        validateRule(previousRule);
        validateRule(shortenedRule);
        var previous = CalDavEventReader.recurrenceRule(previousRule);
        var next = CalDavEventReader.recurrenceRule(shortenedRule);
        // The two rules may differ only in COUNT and UNTIL. WKST and INTERVAL are defaulted so
        // that leaving them implicit does not count as a difference.
        if (!followingRuleShape(previous).equals(followingRuleShape(next))) throw invalid();
        var zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        var nativeSet = masterExpansionSource(components, index);
        var visible = CalDavEventReader.expandLocal(master.event, nativeSet, List.of(),
                        master.event.getStartEpochMillis(), Long.MAX_VALUE).stream()
                .map(CalendarEventInfo::getStartEpochMillis).sorted().toList();
        long boundary;
        if (previous.containsKey("COUNT")) {
            int count = Integer.parseInt(next.getOrDefault("COUNT", "0"));
            if (next.containsKey("UNTIL") || count <= 0 ||
                    count >= Integer.parseInt(previous.get("COUNT")) || count >= visible.size()) throw invalid();
            // With COUNT n, the boundary is the (n+1)th visible start (index n). For example,
            // COUNT=3 over starts a,b,c,d gives d.
            boundary = visible.get(count);
            // A material recurrence-id and its native occurrence may share the same instant.
            var candidates = new HashSet<Long>();
            candidates.add(boundary);
            for (int i = 0; i < identities.size(); i++) {
                var entry = identities.get(i);
                if (!entry.uid().equals(identity.uid()) || entry.recurrenceId().isEmpty()) continue;
                long original = CalDavEventReader.parseCalendarInstant(
                        events.get(i).event.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid)
                        .toEpochMilli();
                int position = Collections.binarySearch(visible, original);
                int before = position >= 0 ? position : -position - 1;
                if (original >= master.event.getStartEpochMillis() && before == count) candidates.add(original);
            }
            if (candidates.size() != 1) throw invalid();
        } else {
            String until = next.getOrDefault("UNTIL", "");
            if (next.containsKey("COUNT") || (master.event.isAllDay() ?
                    !until.matches("[0-9]{8}") : !until.matches("[0-9]{8}T[0-9]{6}Z"))) throw invalid();
            var inclusive = CalDavEventReader.parseCalendarInstant(until, zone).orElseThrow(CalendarFileCodec::invalid);
            // UNTIL is inclusive. An all-day boundary is the next local day, and a timed boundary
            // is one second later. For example, UNTIL 20240110T090000Z gives 09:00:01Z.
            boundary = master.event.isAllDay() ? inclusive.atZone(zone).plusDays(1).toInstant().toEpochMilli() :
                    Math.addExact(inclusive.toEpochMilli(), 1_000);
            // The new UNTIL must come strictly before the previous one, so the series actually
            // gets shorter.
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
            // A timed boundary one second after UNTIL is normally not a visible start, so for such
            // rules this check passes only through an override at that exact instant.
            if (Collections.binarySearch(visible, boundary) < 0 && !explicitBoundary) throw invalid();
        }
        // A boundary at or before the first start would leave the original series empty.
        if (boundary <= master.event.getStartEpochMillis()) throw invalid();
        String recurrence = master.event.isAllDay() ? DateTimeFormatter.BASIC_ISO_DATE.format(
                Instant.ofEpochMilli(boundary).atZone(zone).toLocalDate()) : UTC.format(Instant.ofEpochMilli(boundary));
        return originalSeriesBoundary(input, identity, recurrence, zone.getId());
    }

    /**
     * Returns the rule's parameters without COUNT and UNTIL, with WKST=MO and INTERVAL=1 filled in
     * when they are absent.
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
     * Wraps one VEVENT and every VTIMEZONE in a minimal VCALENDAR so it can be expanded on its
     * own. The index counts VEVENTs only.
     */
    private static String masterExpansionSource(List<Component> components, int eventIndex) {
        var zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + zones +
                components.stream().filter(component -> component.kind.equals("VEVENT")).toList()
                        .get(eventIndex).text + "END:VCALENDAR\r\n";
    }
}
