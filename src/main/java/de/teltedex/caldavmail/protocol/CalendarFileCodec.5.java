package de.teltedex.caldavmail.protocol;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses the physical iCalendar file that belongs to one DAV resource.
 */
public final class CalendarFileCodec {
    public record FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) {}

    public record DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) {}

    public record Cancellation(int sequence, String stamp, String comment) {}

    public record RawExport(String icalendar, int eventCount) {}

    public record OriginalSeriesBoundary(long startEpochMillis, int generatedBefore,
                                         List<DocumentComponent> exceptionsBefore,
                                         List<DocumentComponent> exceptionsFollowing,
                                         List<OriginalSeriesDatePartition> dateProperties) {}

    public record OriginalSeriesDatePartition(String name, String header, String physicalText,
                                              List<String> before, List<String> following) {}

    private record Component(String kind, String text) {}

    private record PhysicalProperty(String name, String header, String value, int depth, int start, int end,
                                    String ending) {}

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
        // The master must recur through RRULE or RDATE-type properties, and the recurrence id must
        // be a DATE for all-day events and a DATE-TIME (UTC or floating) otherwise.
        if (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank()
                || (allDay ? !recurrenceId.matches("[0-9]{8}")
                : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?"))) throw invalid();
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        // A given recurrence zone only applies to timed events; all-day boundaries are always read
        // in the master's zone.
        ZoneId boundaryZone = allDay || recurrenceZone == null || recurrenceZone.isBlank()
                ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, boundaryZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        if (start < master.event.getStartEpochMillis()) throw invalid();
        List<PhysicalEvent> spans = physicalEvents(input);
        PhysicalEvent masterSpan = spans.get(masterIndex);
        String physicalMaster = input.substring(masterSpan.start, masterSpan.end);
        String zones = components.stream()
                .filter(c -> c.kind.equals("VTIMEZONE"))
                .map(Component::text)
                .collect(Collectors.joining());
        // A minimal calendar with the master but without EXDATE, used to check whether the
        // boundary is a real occurrence even if it was excluded.
        String positive = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones + withoutEventProperties(ICalendarInvitationParser.unfold(physicalMaster),
                Set.of("EXDATE")) + "END:VCALENDAR\r\n";
        List<DocumentComponent> before = new ArrayList<>();
        List<DocumentComponent> following = new ArrayList<>();
        boolean explicit = false;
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
        // Without an override at the boundary, the master itself must produce an instance starting
        // exactly there, checked over the 1 ms window from start to start plus one.
        if (!explicit && CalDavEventReader.expandLocal(master.event, positive, List.of(), start,
                Math.addExact(start, 1L)).stream().noneMatch(expanded ->
                expanded.getStartEpochMillis() == start)) {
            throw invalid();
        }
        if (!CalDavEventReader.canExpandRuleBefore(master.event, start))
            throw unsupportedRecurrence();
        // Counts occurrences the series generates from its first start up to the boundary.
        int generated = CalDavEventReader.expandLocal(master.event, "",
                List.of(), master.event.getStartEpochMillis(), start).size();
        List<OriginalSeriesDatePartition> properties = new ArrayList<>();
        for (PhysicalProperty property : physicalProperties(physicalMaster)) {
            if (property.depth != 1 || !Set.of("RDATE", "EXDATE").contains(
                    property.name.toUpperCase(Locale.ROOT))) continue;
            String name = property.name.toUpperCase(Locale.ROOT);
            List<String> earlier = new ArrayList<>();
            List<String> later = new ArrayList<>();
            // Each comma-separated date is parsed alone with the property's original parameters
            // and placed before or from the boundary; a token giving no date or several dates is
            // rejected.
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

    public static String restoreOriginalOccurrence(String input, DocumentComponent identity,
                                                   String recurrenceId,
                                                   String recurrenceZone) throws Exception {
        // Run first only for its validation of the identity and recurrence id; its result is not
        // used.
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
        // Properties are processed last to first so that replacing one leaves the start and end
        // offsets of earlier ones valid.
        for (int i = properties.size() - 1; i >= 0; --i) {
            PhysicalProperty property = properties.get(i);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("EXDATE")) continue;
            String timeZone = ICalendarInvitationParser.parameter(property.header, "TZID");
            ZoneId zone = timeZone.isBlank()
                    ? masterZone : ICalendarInvitationParser.zone(timeZone, input);
            String type = ICalendarInvitationParser.parameter(property.header, "VALUE");
            List<String> remaining = new ArrayList<>();
            boolean changed = false;
            for (String token : property.value.split(",", -1)) {
                // Each EXDATE token must have the master's form: an 8-digit date for all-day
                // events, anything else for timed ones.
                if (allDay != token.matches("[0-9]{8}")) throw invalid();
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates("EXDATE"
                        + (type.isBlank() ? "" : ";VALUE=" + type) + ":" + token,
                        "EXDATE", zone, true);
                if (dates.size() != 1) throw invalid();
                // All-day tokens match by exact text; timed tokens match by instant, so the same
                // moment written in another zone or as UTC is also removed.
                boolean matches = allDay ? token.equals(recurrenceId)
                        : dates.containsKey(target);
                if (matches) changed = true;
                else remaining.add(token);
            }
            if (!changed) continue;
            // When every token matched, the whole property line is removed; otherwise it is
            // rewritten with the remaining tokens and the original line ending.
            String replacement = remaining.isEmpty() ? "" : fold(new StringBuilder(property.header
                    + ":" + String.join(",", remaining) + "\r\n"));
            if (!replacement.isEmpty() && !property.ending.equals("\r\n"))
                replacement = replacement.replace("\r\n", property.ending);
            component = component.substring(0, property.start)
                    + replacement + component.substring(property.end);
        }
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        // The edit must not change the file's component identities or their order.
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    public static String cancelOriginalComponent(String input, DocumentComponent identity,
                                                 int expectedSequence, Cancellation cancellation)
            throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        // The new sequence may not be below the expected one, and the stored sequence must equal
        // the expected one, so a concurrently changed event is refused.
        if (index < 0 || cancellation.sequence < expectedSequence
                || !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z")) throw invalid();
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        if (readCalendarObject(components).get(index).event.getSequence() != expectedSequence)
            throw invalid();
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = cancellationFields(input.substring(span.start, span.end), cancellation);
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    private static String cancellationFields(String raw, Cancellation cancellation) {
        if (cancellation.sequence < 0 || !cancellation.stamp.isEmpty()
                && !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z")) throw invalid();
        String status = topLevelProperty(ICalendarInvitationParser.unfold(raw), "STATUS");
        // Reuses the existing STATUS name with its parameters so they survive the rewrite; without
        // STATUS a plain name is used.
        String statusName = status == null ? "STATUS"
                : status.substring(0, ICalendarInvitationParser.valueSeparator(status));
        raw = withoutEventProperties(ICalendarInvitationParser.unfold(raw),
                Set.of("STATUS", "X-MORGA-CANCEL"));
        StringBuilder result = new StringBuilder();
        int depth = 0;
        for (String line : raw.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) ++depth;
            int separator = ICalendarInvitationParser.valueSeparator(line);
            // Only a top-level COMMENT with X-MORGA-CANCELLATION=TRUE is dropped; one fresh copy
            // is added right after BEGIN:VEVENT, so repeated cancellation keeps one.
            boolean owned = depth == 1 && separator > 0 && line.substring(0, separator)
                    .split(";", 2)[0].equalsIgnoreCase("COMMENT")
                    && ICalendarInvitationParser.parameter(line.substring(0, separator),
                    "X-MORGA-CANCELLATION").equalsIgnoreCase("TRUE");
            if (!owned) result.append(line).append("\r\n");
            if (depth == 1 && line.equalsIgnoreCase("BEGIN:VEVENT"))
                result.append("COMMENT;X-MORGA-CANCELLATION=TRUE:")
                        .append(originalExportText(cancellation.comment)).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) --depth;
        }
        return fold(new StringBuilder(appendEventProperties(result.toString(),
                statusName + ":CANCELLED\r\nX-MORGA-CANCEL:" + cancellation.sequence
                        + "/" + cancellation.stamp + "\r\n")));
    }

    public record OriginalExportSelection(DocumentComponent component, String standaloneUid,
                                          Cancellation cancellation) {}

    public record OriginalExportPart(String documentId, String text,
                                     List<OriginalExportSelection> selected, boolean generated,
                                     String interpretationTimeZone) {
        public OriginalExportPart(String documentId, String text,
                                  List<OriginalExportSelection> selected, boolean generated) {
            this(documentId, text, selected, generated, "");
        }
    }

    /** Exports the selected original components; parts sharing a document or UID form one calendar each. */
    public static RawExport exportOriginalDocuments(List<OriginalExportPart> parts) throws Exception {
        if (parts.isEmpty()) return new RawExport("", 0);
        int[] parent = new int[parts.size()];
        Map<List<String>, Integer> documents = new LinkedHashMap<>();
        Map<List<String>, Integer> uids = new LinkedHashMap<>();
        Map<OriginalExportPart, ZoneId> contexts = new HashMap<>();
        for (int i = 0; i < parts.size(); ++i) {
            parent[i] = i;
            OriginalExportPart part = parts.get(i);
            if (part.documentId == null || part.documentId.isBlank()) throw invalid();
            ZoneId context = part.interpretationTimeZone.isEmpty() ? CalendarParsingContext.zone()
                    : requireDefaultTimeZone(part.interpretationTimeZone);
            contexts.put(part, context);
            // Parts are joined when they share a document id under the same interpretation zone;
            // the same document read under two zones stays in separate groups.
            Integer previous = documents.putIfAbsent(List.of(part.documentId, context.getId()), i);
            // Linking root to root merges both groups even when part i was already joined to
            // another group by an earlier key.
            if (previous != null) parent[exportRoot(parent, i)] = exportRoot(parent, previous);
            for (OriginalExportSelection selected : part.selected) {
                // A standalone UID replaces the component's own UID as the grouping key, so a
                // detached occurrence joins the calendar of other parts using that new UID rather
                // than its series.
                previous = uids.putIfAbsent(List.of(selected.standaloneUid.isEmpty()
                        ? selected.component.uid() : selected.standaloneUid, context.getId()), i);
                if (previous != null) parent[exportRoot(parent, i)] = exportRoot(parent, previous);
            }
        }
        Map<Integer, List<OriginalExportPart>> groups = new LinkedHashMap<>();
        for (int i = 0; i < parts.size(); ++i)
            groups.computeIfAbsent(exportRoot(parent, i), ignored -> new ArrayList<>())
                    .add(parts.get(i));
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (List<OriginalExportPart> group : groups.values()) {
            // Each group is exported under its own zone context; every part in a group shares that
            // zone because the zone id is part of every merge key.
            RawExport exported = CalendarParsingContext.with(contexts.get(group.get(0)),
                    () -> exportOriginalGroup(group));
            String text = exported.icalendar;
            if (result.length() > 0) {
                result.append("\r\n");
                // A byte order mark is kept only at the very start of the combined output; the
                // mark of each following calendar is dropped.
                if (text.startsWith("\uFEFF")) text = text.substring(1);
            }
            result.append(text);
            count += exported.eventCount;
        }
        return new RawExport(result.toString(), count);
    }

    /**
     * Union-find root lookup with path halving: each visited node is pointed at its grandparent,
     * so later lookups on the same chain get shorter.
     */
    private static int exportRoot(int[] parents, int index) {
        while (parents[index] != index) {
            parents[index] = parents[parents[index]];
            index = parents[index];
        }
        return index;
    }

    private static RawExport exportOriginalGroup(List<OriginalExportPart> group) throws Exception {
        // The first non-generated part supplies the container text; only when every part is
        // generated does the first part serve as the template.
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
            // Identities and physical VEVENT spans are matched by position, so their counts must
            // agree or the pairing would be shifted.
            if (events.size() != identities.size()) throw invalid();
            Map<DocumentComponent, PhysicalEvent> byIdentity = new HashMap<>();
            for (int i = 0; i < identities.size(); ++i) byIdentity.put(identities.get(i), events.get(i));
            if (!part.generated) {
                // Compare the container content outside its VEVENT and VTIMEZONE components.
                String current = originalExportMetadata(part.text);
                // Every original part must carry identical container content outside its VEVENT
                // and VTIMEZONE blocks, compared after unfolding, so merging them into one
                // calendar loses nothing.
                if (signature != null && !signature.equals(current)) throw new IllegalArgumentException(
                        "Die Originalfassungen enthalten widersprüchliche Kalenderdaten. "
                                + "Bitte zuerst den Kalenderkonflikt auflösen.");
                signature = current;
            }
            for (PhysicalComponent span : physicalComponents(part.text)) {
                if (!span.kind.equals("VTIMEZONE")) continue;
                String raw = part.text.substring(span.start, span.end);
                String canonical = ICalendarInvitationParser.unfold(raw);
                String id = timezoneId(canonical);
                // The same TZID may appear in several parts, but its unfolded definition must be
                // identical in each; the first raw text seen is the one exported.
                String previous = zoneSignatures.putIfAbsent(id, canonical);
                if (previous != null && !previous.equals(canonical)) throw new IllegalArgumentException(
                        "Die Originalfassungen enthalten widersprüchliche Zeitzonen. "
                                + "Bitte zuerst den Kalenderkonflikt auflösen.");
                zones.putIfAbsent(id, raw);
            }
            for (OriginalExportSelection query : part.selected) {
                PhysicalEvent selectedSpan = byIdentity.get(query.component);
                // A selection must name a component present in its own part, and each component
                // may be selected only once across the whole group.
                if (selectedSpan == null || selected.containsKey(query.component)) throw invalid();
                String raw = part.text.substring(selectedSpan.start, selectedSpan.end);
                if (!query.standaloneUid.isEmpty() || query.cancellation != null) {
                    raw = ICalendarInvitationParser.unfold(raw);
                    // A standalone copy loses every recurrence and identity property and gets the
                    // new UID, so it becomes a single event unrelated to the series.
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
        for (int i = 0; i < templateEvents.size(); ++i) {
            PhysicalEvent span = templateEvents.get(i);
            // Template events are replaced in place by their selected text, or dropped when not
            // selected; remove() leaves only selections from other parts for appending.
            String replacement = selected.remove(templateIdentities.get(i));
            assembled.append(template.text, offset, span.start);
            if (replacement != null) assembled.append(replacement);
            offset = span.end;
        }
        String result = assembled.append(template.text, offset, template.text.length()).toString();
        Set<String> knownZones = new HashSet<>();
        for (PhysicalComponent span : physicalComponents(result)) {
            if (span.kind.equals("VTIMEZONE")) knownZones.add(timezoneId(
                    ICalendarInvitationParser.unfold(result.substring(span.start, span.end))));
        }
        StringBuilder additions = new StringBuilder();
        for (Map.Entry<String, String> timezone : zones.entrySet())
            if (knownZones.add(timezone.getKey())) additions.append(timezone.getValue());
        selected.values().forEach(additions::append);
        // Selections and zones not placed in the template go just before END:VCALENDAR, which is
        // found case-insensitively with or without a trailing CR.
        Matcher end = Pattern.compile("(?im)^END:VCALENDAR\\r?$").matcher(result);
        if (!end.find()) throw invalid();
        result = result.substring(0, end.start()) + additions + result.substring(end.start());
        List<Component> output = calendarComponents(result.startsWith("\ufeff") ? result.substring(1) : result);
        if (eventCount > 0) {
            List<FileEvent> events = readCalendarObject(output);
            // The assembled calendar is parsed again: it must yield exactly the selected number of
            // events with no repeated UID and RECURRENCE-ID pair.
            if (events.size() != eventCount) throw invalid();
            Set<List<String>> unique = new HashSet<>();
            for (FileEvent event : events)
                if (!unique.add(List.of(event.event.getUid(), event.event.getRecurrenceId())))
                    throw invalid();
        }
        return new RawExport(result, eventCount);
    }

    private static String originalExportMetadata(String text) {
        StringBuilder result = new StringBuilder();
        List<PhysicalComponent> spans = physicalComponents(text);
        int offset = 0;
        for (PhysicalComponent span : spans) {
            // Everything outside event and timezone blocks counts as container content; blank
            // lines are ignored in the comparison.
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

    private static String originalExportText(String value) {
        // Escapes TEXT values: backslash first so the added escapes are not doubled, then every
        // line ending to \n, then semicolons and commas.
        return value.replace("\\", "\\\\").replace("\r\n", "\n").replace('\r', '\n')
                .replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,");
    }

    private record PhysicalEvent(int start, int end) {}

    private record PhysicalComponent(String kind, int start, int end) {}

    private static List<PhysicalEvent> physicalEvents(String input) {
        return physicalComponents(input).stream().filter(component -> component.kind.equals("VEVENT"))
                .map(component -> new PhysicalEvent(component.start, component.end)).toList();
    }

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
            // Consumes the line terminator: a lone CR, a lone LF or a CRLF pair all count as one
            // break, so end points just past the whole terminator and component spans keep their
            // original line endings.
            if (end < input.length() && input.charAt(end++) == '\r' && end < input.length()
                    && input.charAt(end) == '\n') ++end;
            String line = input.substring(offset, newline);
            if (offset == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
            // Folded continuation lines are skipped so that a BEGIN: or END: text that merely
            // continues a longer value never changes the depth.
            if (line.startsWith(" ") || line.startsWith("\t")) {
                offset = end;
                continue;
            }
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                // Only components directly inside VCALENDAR (depth 1 before the increment) are
                // recorded; nested ones such as VALARM or a VTIMEZONE's STANDARD block only move
                // the depth.
                if (depth == 1) {
                    start = offset;
                    kind = upper.substring(6);
                }
                ++depth;
            } else if (upper.startsWith("END:")) {
                if (depth == 2) {
                    // An END at depth 2 without a recorded BEGIN means the nesting is broken, for
                    // example an END line before any top-level BEGIN.
                    if (start < 0) throw invalid();
                    // The span runs from the BEGIN line's first character to just past the END
                    // line's terminator, so cutting it out leaves the surrounding text
                    // line-aligned.
                    result.add(new PhysicalComponent(kind, start, end));
                    start = -1;
                }
                --depth;
            }
            offset = end;
        }
        return result;
    }
}
