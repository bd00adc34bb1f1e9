/*
 * Rebuilds calendar-file text for events read back from Android calendar rows, and normalizes and
 * compares the recurrence-date and time-zone strings those rows hold. compose pairs each export
 * event with the native row at the same index. It builds extra STATUS, CLASS, ATTENDEE and VALARM
 * lines from that row's values, attendees and reminders, then hands them with each end zone to
 * CalendarFileCodec.writeNative. Any value the code cannot map throws
 * AndroidCalendarProjection.Unsupported with a short code. normalizeDates turns date lists into
 * comma-joined UTC stamps, and sameNormalizedDates compares two such lists as sets.
 */
package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AndroidCalendarOriginalComposer {

    private AndroidCalendarOriginalComposer() { }

    /**
     * True only when both strings are non-empty lists of valid UTC stamps holding the same set of
     * values, so order and duplicates do not matter; any malformed piece makes the result false
     * rather than throwing.
     */
    public static boolean sameNormalizedDates(String first, String second) {
        if (first == null || second == null || first.isEmpty() || second.isEmpty()) return false;
        var sets = new ArrayList<Set<String>>();
        for (String value : List.of(first, second)) {
            var set = new HashSet<String>();
            // The -1 limit keeps trailing empty pieces, so a list ending in a comma fails the
            // pattern instead of having its empty piece dropped.
            for (String piece : value.split(",", -1)) {
                if (!piece.matches("[0-9]{8}T[0-9]{6}Z")
                        || CalDavEventReader.parseCalendarInstant(piece, ZoneOffset.UTC).isEmpty()) return false;
                set.add(piece);
            }
            sets.add(set);
        }
        return sets.get(0).equals(sets.get(1));
    }

    /**
     * Zones match when their IDs are equal or both are fixed offsets with the same offset; for
     * example "UTC" and "Z" differ as IDs but both have offset zero, so they match. A null or
     * unknown ID throws inside the try and yields false.
     */
    public static boolean sameNativeZone(String first, String second) {
        try {
            var left = ZoneId.of(first);
            var right = ZoneId.of(second);
            return left.equals(right)
                    || left.getRules().isFixedOffset()
                    && right.getRules().isFixedOffset()
                    && left.getRules().getOffset(java.time.Instant.EPOCH)
                    .equals(right.getRules().getOffset(java.time.Instant.EPOCH));
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * An optional "zone;" prefix overrides fallbackZone. Each token becomes a UTC stamp, and the
     * LinkedHashSet drops repeats while keeping first-seen order.
     */
    public static String normalizeDates(String raw, boolean allDay, String fallbackZone) {
        if (raw == null || raw.isEmpty()) return "";
        String timezone = fallbackZone;
        String values = raw;
        int separator = raw.indexOf(';');
        if (separator >= 0) {
            timezone = raw.substring(0, separator);
            values = raw.substring(separator + 1);
        }
        var zone = CalendarTimeZones.resolve(timezone);
        var result = new LinkedHashSet<String>();
        var utc = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
        for (String token : values.split(",", -1)) {
            Instant instant;
            // For all-day events an eight-digit date token is taken as midnight UTC. Other tokens
            // are parsed in the resolved zone.
            if (allDay && token.matches("[0-9]{8}")) {
                instant = LocalDate.parse(token, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                        .atStartOfDay(ZoneOffset.UTC)
                        .toInstant();
            } else {
                instant = CalDavEventReader.parseCalendarInstant(token, zone)
                        .orElseThrow(() -> unsupported("recurrence_date"));
            }
            // An all-day value must land exactly on UTC midnight; a timed token here throws
            // instead of being rounded.
            if (allDay && !instant.atOffset(ZoneOffset.UTC).toLocalTime().equals(LocalTime.MIDNIGHT)) {
                throw unsupported("recurrence_date");
            }
            result.add(utc.format(instant));
        }
        return String.join(",", result);
    }

    public static String compose(List<CalendarFileCodec.ExportEvent> events,
            List<AndroidCalendarProjection.Event> nativeEvents) {
        // Both lists are matched by index, so they must be the same non-zero length.
        if (events.isEmpty() || events.size() != nativeEvents.size()) throw unsupported("native_create_content");
        var writable = new ArrayList<String>();
        var endZones = new ArrayList<String>();
        for (int index = 0; index < events.size(); index++) {
            var source = events.get(index);
            var native_ = nativeEvents.get(index);
            // Attendees and alarms are taken only from the native row, so a source event that
            // already carries attendees, reminders or a cancellation is rejected.
            if (!source.event().getAttendees().isEmpty() || source.event().getReminderMinutes() != null
                    || source.cancellation() != null) throw unsupported("native_create_content");
            StringBuilder extra = new StringBuilder();
            Map<String, String> values = native_.values();
            // A missing status defaults to "1". A missing access level defaults to "0", which
            // writes no CLASS line.
            String status = Objects.requireNonNullElse(values.get("eventStatus"), "1");
            extra.append("STATUS:").append(AndroidCalendarProjection.originalStatus(status)).append("\r\n");
            String classCode = Objects.requireNonNullElse(values.get("accessLevel"), "0");
            if (!classCode.equals("0")) {
                extra.append("CLASS:").append(switch (classCode) {
                    case "1" -> "CONFIDENTIAL";
                    case "2" -> "PRIVATE";
                    case "3" -> "PUBLIC";
                    default -> throw unsupported("classification");
                }).append("\r\n");
            }
            for (var attendee : native_.attendees()) {
                String email = attendee.email();
                // The email is written unquoted after "mailto:", so spaces, control characters,
                // DEL and the separators ':' ';' ',' would break the line and are rejected.
                if (email == null || !email.contains("@") || email.chars()
                        .anyMatch(character -> character <= 32 || character == 127
                                || character == ':' || character == ';' || character == ',')) {
                    throw unsupported("attendee_identity");
                }
                String role = switch (attendee.type()) {
                    case 1, 3 -> "REQ-PARTICIPANT";
                    case 0 -> "NON-PARTICIPANT";
                    case 2 -> "OPT-PARTICIPANT";
                    default -> throw unsupported("attendee_role");
                };
                String partstat = switch (attendee.status()) {
                    // Status 0 and 3 both map to NEEDS-ACTION, so status 0 is also written as an
                    // extra marker below to tell them apart.
                    case 0, 3 -> "NEEDS-ACTION";
                    case 1 -> "ACCEPTED";
                    case 2 -> "DECLINED";
                    case 4 -> "TENTATIVE";
                    default -> throw unsupported("attendee_status");
                };
                if (attendee.relationship() < 0 || attendee.relationship() > 4) {
                    throw unsupported("attendee_relationship");
                }
                extra.append("ATTENDEE;ROLE=").append(role).append(";PARTSTAT=").append(partstat);
                if (attendee.type() == 3) extra.append(";CUTYPE=RESOURCE");
                if (attendee.status() == 0) extra.append(";X-MORGA-NATIVE-STATUS=0");
                // Android attendee relationship: 2 = organizer, 1 = attendee
                int inferred = email.equalsIgnoreCase(source.event().getOrganizer()) ? 2 : 1;
                // The relationship is written only when it differs from the one inferred. For
                // example, the organizer's email with relationship 2 adds nothing, but
                // relationship 0 adds "=0".
                if (attendee.relationship() != inferred) {
                    extra.append(";X-MORGA-NATIVE-RELATIONSHIP=").append(attendee.relationship());
                }
                if (attendee.name() != null && !attendee.name().isEmpty()) {
                    extra.append(";CN=").append(parameter(attendee.name()));
                }
                extra.append(":mailto:").append(email).append("\r\n");
            }
            for (var reminder : native_.reminders()) {
                // Android reminder method 1 = alert
                if (reminder.method() != 1 || reminder.minutes() < 0) {
                    throw unsupported("alarm_action");
                }
                // Each reminder becomes a display alarm that fires the given number of minutes
                // before the start and uses the escaped event title as its text.
                extra.append("BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:")
                        .append(CalDavEventWriter.escape(source.event().getTitle()))
                        .append("\r\nTRIGGER:-PT").append(reminder.minutes()).append("M\r\nEND:VALARM\r\n");
            }
            writable.add(extra.toString());
            // A missing end zone is stored as an empty string so endZones stays aligned by index
            // with events.
            endZones.add(Objects.requireNonNullElse(values.get("eventEndTimezone"), ""));
        }
        return CalendarFileCodec.writeNative(events, writable, endZones);
    }

    /**
     * Line breaks are first reduced to a single "\n" so each becomes one "^n". '^' is doubled
     * before the other escapes add carets; for example a"b becomes "a^'b".
     */
    private static String parameter(String value) {
        return "\"" + value.replace("^", "^^").replace("\"", "^'")
                .replace("\r\n", "\n").replace("\r", "\n").replace("\n", "^n") + "\"";
    }

    /**
     * Returns the exception rather than throwing it, so callers can use it with throw, inside
     * switch arms, or as an orElseThrow supplier.
     */
    private static AndroidCalendarProjection.Unsupported unsupported(String code) {
        return new AndroidCalendarProjection.Unsupported(code);
    }
}
