/*
 * Parses two iCalendar texts into trees of component nodes and compares them by content digests.
 * Each node groups its properties by name and gets its digest bottom-up when its END line closes
 * it. equivalent compares root digests. preserves matches VEVENT and VTIMEZONE children by
 * identity and tolerates only changed timestamps, changed SCHEDULE-STATUS and added X- properties
 * or components. organizerDeliveryFailed scans attended events for a failed-delivery status on the
 * organizer. Malformed input makes the comparisons return false and makes organizerDeliveryFailed
 * throw.
 */
package de.teltedex.caldavmail.protocol;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Bounded, syntax-aware semantic comparison of original and server-read calendar.data. */
public final class CalendarOriginalReadback {
    private CalendarOriginalReadback() {}

    /**
     * Values of these parameters are upper-cased at parse time, so they compare without regard to
     * case; all other parameter values keep their case.
     */
    private static final Set<String> ENUM_PARAMS = Set.of(
            "VALUE", "ENCODING", "CUTYPE", "FBTYPE", "PARTSTAT", "RANGE", "RELATED", "RELTYPE", "ROLE", "RSVP");
    /**
     * Values of these properties are upper-cased at parse time, so "status:confirmed" and
     * "STATUS:CONFIRMED" produce the same digest.
     */
    private static final Set<String> ENUM_VALUES = Set.of(
            "VERSION", "CALSCALE", "METHOD", "TRANSP", "ACTION", "CLASS", "STATUS");
    /**
     * For events, preserves needs these to be a single well-formed UTC stamp on each side, not
     * equal values, since a server may rewrite them.
     */
    private static final Set<String> STAMPS =
            Set.of("DTSTAMP", "LAST-MODIFIED", "CREATED");
    /**
     * STRICT resolving together with 'uuuu' rejects impossible values such as a 30th of February
     * instead of clamping them to a valid day.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withResolverStyle(ResolverStyle.STRICT);

    public static boolean equivalent(final String before, final String after) {
        // Equal root digests mean the same components, properties, parameters and values after
        // normalization, in any order. Any parse failure, including null or oversized text, yields
        // false.
        try {return parse(before).digest.equals(parse(after).digest);}
        catch (final Exception invalid) {return false;}
    }

    /**
     * Reports whether the server recorded a failed delivery (SCHEDULE-STATUS 3.x or higher) on the
     * organizer of an event the actor attends.
     */
    public static boolean organizerDeliveryFailed(final String input, final String actor) throws Exception {
        // A null or blank actor raises the same IllegalArgumentException as a malformed calendar,
        // rather than returning false.
        if (actor == null || actor.isBlank()) throw invalid();
        for (final Node event : parse(input).children) {
            if (!event.kind.equals("VEVENT")) continue;
            // Events that do not list the actor as an attendee are skipped. Addresses are compared
            // ignoring case, after dropping a leading mailto: and trimming.
            if (event.properties.getOrDefault("ATTENDEE", List.of()).stream().noneMatch(property ->
                    mailbox(property.value).equalsIgnoreCase(actor))) continue;
            // An attended event must have exactly one ORGANIZER with a non-empty value, otherwise
            // single throws.
            final Property organizer = single(event, "ORGANIZER");
            // Events the actor organizes itself are skipped.
            if (mailbox(organizer.value).equalsIgnoreCase(actor)) continue;
            final List<Parameter> agent = organizer.parameters.stream()
                    .filter(parameter -> parameter.name.equals("SCHEDULE-AGENT")).toList();
            // At most one SCHEDULE-AGENT parameter, holding exactly one value, is accepted. When
            // it is absent the event is treated as server-scheduled.
            if (agent.size() > 1 || (!agent.isEmpty() && agent.get(0).values.size() != 1)) throw invalid();
            // Any agent other than SERVER skips the event, so its delivery status is never
            // consulted.
            if (!agent.isEmpty() && !agent.get(0).values.get(0).equalsIgnoreCase("SERVER")) continue;
            // Rejects more than one SCHEDULE-STATUS parameter, or any code not shaped like 2.0 or
            // 3.7.1. This also guarantees every code below is non-empty when charAt(0) reads it.
            if (!validSchedulingMetadata(List.of(organizer))) throw invalid();
            for (final Parameter parameter : organizer.parameters) {
                if (parameter.name.equals("SCHEDULE-STATUS")) {
                    for (final String value : parameter.values) {
                        // The first digit is the status class. For "2.0,3.7" the 3.7 part returns
                        // true. Codes were checked to start with 1 to 5, so '3' or above means
                        // class 3, 4 or 5.
                        for (final String code : value.split(",")) if (code.charAt(0) >= '3') return true;
                    }
                }
            }
        }
        return false;
    }

    private static String mailbox(final String value) {
        // Only a leading scheme is removed, case-insensitively, before trimming. "MAILTO:a@b" and
        // " a@b" both become "a@b".
        return value.replaceFirst("(?i)^mailto:", "").trim();
    }

    /**
     * Requires all original components and properties to be kept; only timestamps, scheduling status
     * and new X- extensions may differ.
     */
    public static boolean preserves(final String before, final String after) {
        // Every parse or lookup failure inside this block leads to false.
        try {
            final Node expected = parse(before), actual = parse(after);
            // The VCALENDAR's own properties get no timestamp leeway, because event is false here.
            // Only added X- properties are allowed.
            if (!propertiesPreserved(expected, actual, false)) return false;
            // Events are keyed by UID plus the RECURRENCE-ID digest, and time zones by TZID. Both
            // sides must hold the same keys, so no component may be added or dropped. Duplicate
            // keys throw, which makes the result false.
            final Map<String, Node> left = identified(expected), right = identified(actual);
            if (!left.keySet().equals(right.keySet())) return false;
            for (final Map.Entry<String, Node> entry : left.entrySet()) {
                final Node a = entry.getValue(), b = right.get(entry.getKey());
                // A time zone must match exactly, including any timestamps inside it.
                if (a.kind.equals("VTIMEZONE")) {if (!a.digest.equals(b.digest)) return false; continue;}
                // Event properties are compared with leeway. Nested components such as alarms must
                // match as a multiset of digests.
                if (!propertiesPreserved(a, b, true) || !childCounts(a).equals(childCounts(b))) return false;
            }
            // Top-level components other than events and time zones are counted by digest. Each
            // original one must appear the same number of times afterwards.
            final Map<String, Integer> opaque = childCounts(expected, true), received = childCounts(actual, true);
            final Set<String> originalKinds = new HashSet<>();
            for (final Node oldChild : expected.children) originalKinds.add(oldChild.kind);
            for (final Map.Entry<String, Integer> entry : opaque.entrySet())
                if (!Objects.equals(received.get(entry.getKey()), entry.getValue())) return false;
            // An extra top-level component is tolerated only if it is an X- kind that the original
            // did not contain.
            for (final Node child : actual.children)
                if (!child.kind.equals("VEVENT") && !child.kind.equals("VTIMEZONE")
                        && !opaque.containsKey(child.digest)
                        && (originalKinds.contains(child.kind) || !child.kind.startsWith("X-"))) return false;
            return true;
        } catch (final Exception invalid) {return false;}
    }

    /** A property parameter with case-normalized name and sorted values. */
    private record Parameter(String name, List<String> values) {
        /**
         * Values are hashed as one framed list and then combined with the name, so name and values
         * cannot run together.
         */
        String digest() {return hash(name, hash(values.toArray(String[]::new)));}
    }

    private record Property(String name, List<Parameter> parameters, String value) {
        String digest() {return digest(false);}

        /**
         * With schedulingMetadata true, SCHEDULE-STATUS parameters are left out of the digest, so
         * a server adding or changing them does not count as a change.
         */
        String digest(final boolean schedulingMetadata) {
            return hash(name, hash(parameters.stream().filter(parameter -> !schedulingMetadata
                    || !parameter.name.equals("SCHEDULE-STATUS")).map(Parameter::digest).toArray(String[]::new)), value);
        }
    }

    /**
     * A component being built. Its digest stays null until finish runs at its END line, and a
     * parent's finish reads every child's digest.
     */
    private static final class Node {
        final String kind;
        final Map<String, List<Property>> properties = new TreeMap<>();
        final List<Node> children = new ArrayList<>();
        String digest;

        Node(final String kind) {this.kind = kind;}

        void finish() {
            final ArrayList<String> parts = new ArrayList<>();
            parts.add(kind);
            properties.values().forEach(values -> values.forEach(property -> parts.add("P" + property.digest())));
            children.forEach(child -> parts.add("C" + child.digest));
            // Only the entries after the kind are sorted, so property and subcomponent order does
            // not matter. The "P" and "C" prefixes keep a property apart from a child with an
            // equal hash.
            Collections.sort(parts.subList(1, parts.size()));
            digest = hash(parts.toArray(String[]::new));
        }
    }

    private static Node parse(String text) throws Exception {
        // Limits the text to 64 MiB, counted both in chars and in UTF-8 bytes. canEncode rejects
        // unpaired surrogates.
        if (text == null || text.length() > 64 * 1024 * 1024
                || !StandardCharsets.UTF_8.newEncoder().canEncode(text)
                || text.getBytes(StandardCharsets.UTF_8).length > 64 * 1024 * 1024) throw invalid();
        // Dropping a leading byte-order mark lets the first line be read as BEGIN.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        final ArrayDeque<Node> stack = new ArrayDeque<>();
        Node root = null;
        try (final BufferedReader reader = new BufferedReader(new StringReader(ICalendarInvitationParser.unfold(text)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                final int separator = ICalendarInvitationParser.valueSeparator(line);
                // A separator at position 0, or not found, rejects the line, because a name must
                // come before the value.
                if (separator <= 0) throw invalid();
                final String head = line.substring(0, separator), value = line.substring(separator + 1);
                for (int index = 0; index < value.length(); index++) {
                    final char character = value.charAt(index);
                    // Control characters other than tab are not allowed in values.
                    if (character < 0x20 && character != 0x09) throw invalid();
                }
                final List<String> headFields = split(head, ';');
                final String property = token(headFields.get(0));
                if (property.equals("BEGIN")) {
                    // BEGIN takes no parameters. The first component must be VCALENDAR, and a
                    // second top-level BEGIN is rejected.
                    if (headFields.size() != 1) throw invalid();
                    final Node child = new Node(token(value));
                    if (stack.isEmpty()) {
                        if (root != null || !child.kind.equals("VCALENDAR")) throw invalid();
                        root = child;
                    } else stack.peek().children.add(child);
                    stack.push(child);
                } else if (property.equals("END")) {
                    // END must close the innermost open component by name. finish then computes
                    // its digest, so children are always finished before their parents.
                    if (headFields.size() != 1 || stack.isEmpty() || !stack.peek().kind.equals(token(value))) throw invalid();
                    stack.pop().finish();
                } else {
                    if (stack.isEmpty()) throw invalid();
                    final ArrayList<Parameter> parameters = new ArrayList<>();
                    for (final String field : headFields.subList(1, headFields.size())) {
                        // Each parameter needs a non-empty name before '='.
                        final int equals = field.indexOf('='); if (equals <= 0) throw invalid();
                        final String name = token(field.substring(0, equals));
                        final List<String> rawValues = split(field.substring(equals + 1), ',');
                        final ArrayList<String> values = new ArrayList<>();
                        for (String parameterValue : rawValues) {
                            // A quoted value loses its quotes, so "X" and X compare equal. A quote
                            // anywhere else in the value is rejected.
                            if (parameterValue.startsWith("\"")) {
                                if (parameterValue.length() < 2 || !parameterValue.endsWith("\"")) throw invalid();
                                parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
                            }
                            if (parameterValue.indexOf('"') >= 0) throw invalid();
                            values.add(ENUM_PARAMS.contains(name) ? parameterValue.toUpperCase(Locale.ROOT) : parameterValue);
                        }
                        // Sorting makes value order irrelevant. Parameters are then ordered by
                        // digest, so their order is irrelevant too.
                        Collections.sort(values);
                        parameters.add(new Parameter(name, List.copyOf(values)));
                    }
                    parameters.sort(Comparator.comparing(Parameter::digest));
                    final Property parsed = new Property(property, List.copyOf(parameters), ENUM_VALUES.contains(property)
                            ? value.toUpperCase(Locale.ROOT) : value);
                    // Repeated properties with the same name are collected, in parse order, under
                    // one TreeMap key.
                    stack.peek().properties.computeIfAbsent(property, ignored -> new ArrayList<>()).add(parsed);
                }
            }
        }
        // Parsing fails unless a root was found, every component was closed, and the root directly
        // contains at least one VEVENT.
        if (root == null || !stack.isEmpty() || root.children.stream().noneMatch(child -> child.kind.equals("VEVENT")))
            throw invalid();
        return root;
    }

    private static String token(final String value) {
        // Names may contain only letters, digits and hyphens. They are upper-cased, so "uid" and
        // "UID" are the same.
        if (!value.matches("[A-Za-z0-9-]+")) throw invalid();
        return value.toUpperCase(Locale.ROOT);
    }

    private static List<String> split(final String value, final char delimiter) {
        final ArrayList<String> result = new ArrayList<>();
        int start = 0, index;
        // Always returns at least one element: "a,b" gives [a, b], and "" gives [""].
        while ((index = ICalendarInvitationParser.delimiter(value, delimiter, start)) >= 0) {
            result.add(value.substring(start, index)); start = index + 1;
        }
        result.add(value.substring(start)); return result;
    }

    private static Map<String, Node> identified(final Node root) {
        final Map<String, Node> result = new HashMap<>();
        for (final Node child : root.children) {
            if (!child.kind.equals("VEVENT") && !child.kind.equals("VTIMEZONE")) continue;
            final String identifier = single(child, child.kind.equals("VEVENT") ? "UID" : "TZID").value;
            final List<Property> recurrence = child.properties.getOrDefault("RECURRENCE-ID", List.of());
            if (recurrence.size() > 1) throw invalid();
            // A missing RECURRENCE-ID contributes "", so two master events with the same UID
            // collide and throw.
            final String key = hash(child.kind, identifier,
                    recurrence.isEmpty() ? "" : recurrence.get(0).digest());
            if (result.put(key, child) != null) throw invalid();
        }
        return result;
    }

    private static Property single(final Node node, final String name) {
        final List<Property> values = node.properties.get(name);
        // Throws unless exactly one property of that name exists and its value is non-empty.
        if (values == null || values.size() != 1 || values.get(0).value.isEmpty()) throw invalid();
        return values.get(0);
    }

    private static Map<String, Integer> childCounts(final Node node) {return childCounts(node, false);}

    private static Map<String, Integer> childCounts(final Node node, final boolean opaqueOnly) {
        final Map<String, Integer> result = new HashMap<>();
        for (final Node child : node.children) {
            // With opaqueOnly true, events and time zones are skipped, leaving only the other
            // components.
            if (opaqueOnly && Set.of("VEVENT", "VTIMEZONE").contains(child.kind)) continue;
            result.merge(child.digest, 1, Integer::sum);
        }
        return result;
    }

    private static boolean propertiesPreserved(final Node a, final Node b, final boolean event) {
        for (final Map.Entry<String, List<Property>> entry : a.properties.entrySet()) {
            final List<Property> received = b.properties.get(entry.getKey());
            if (received == null) return false;
            // For events, a timestamp needs one entry on each side with equal parameters and a
            // valid form. Its value may differ.
            if (event && STAMPS.contains(entry.getKey())) {
                if (entry.getValue().size() != 1 || received.size() != 1
                        || !entry.getValue().get(0).parameters.equals(received.get(0).parameters)
                        || !validStamp(entry.getValue().get(0).value) || !validStamp(received.get(0).value))
                    return false;
                continue;
            }
            // ORGANIZER and ATTENDEE ignore SCHEDULE-STATUS only when both sides carry well-formed
            // statuses. Otherwise the full digests are compared.
            final boolean scheduling = event
                    && Set.of("ORGANIZER", "ATTENDEE").contains(entry.getKey())
                    && validSchedulingMetadata(entry.getValue()) && validSchedulingMetadata(received);
            // Each name must keep the same multiset of digests, so two ATTENDEE lines must stay
            // two matching lines.
            if (!counts(entry.getValue(), scheduling).equals(counts(received, scheduling))) return false;
        }
        for (final Map.Entry<String, List<Property>> entry : b.properties.entrySet()) {
            // A property only in b is allowed if it is an X- property, or, in an event, a single
            // valid timestamp. Anything else fails.
            if (a.properties.containsKey(entry.getKey()) || entry.getKey().startsWith("X-")) continue;
            if (!event || !STAMPS.contains(entry.getKey()) || entry.getValue().size() != 1
                    || !validStamp(entry.getValue().get(0).value)) return false;
        }
        return true;
    }

    private static Map<String, Integer> counts(final List<Property> values, final boolean schedulingMetadata) {
        final Map<String, Integer> result = new HashMap<>();
        values.forEach(property -> result.merge(property.digest(schedulingMetadata), 1, Integer::sum));
        return result;
    }

    private static boolean validSchedulingMetadata(final List<Property> properties) {
        for (final Property property : properties) {
            final List<Parameter> statuses = property.parameters.stream()
                    .filter(parameter -> parameter.name.equals("SCHEDULE-STATUS")).toList();
            if (statuses.size() > 1) return false;
            for (final Parameter status : statuses)
                for (final String value : status.values)
                    for (final String code : value.split(",", -1))
                        if (!code.matches("[1-5]\\.[0-9]+(?:\\.[0-9]+)?")) return false;
        }
        return true;
    }

    private static boolean validStamp(final String value) {
        // Requires eight digits, 'T', six digits and 'Z'. The strict parse rejects values such as
        // month 13 or hour 25, and year 0 is excluded.
        try {return value.matches("[0-9]{8}T[0-9]{6}Z") && LocalDateTime.parse(value, STAMP).getYear() > 0;}
        catch (final RuntimeException invalid) {return false;}
    }

    private static String hash(final String... values) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final String value : values) {
                final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                // Each value is prefixed with its 4-byte length, so ("ab","c") and ("a","bc") hash
                // differently. The result is lowercase hex without leading zeros.
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (final NoSuchAlgorithmException impossible) {throw new IllegalStateException(impossible);}
    }

    private static IllegalArgumentException invalid() {
        // A new exception is made on each call. equivalent and preserves catch it, and
        // organizerDeliveryFailed lets it propagate.
        return new IllegalArgumentException("Invalid complete calendar readback");
    }
}
