/*
 * Turns a Java ZoneId into iCalendar VTIMEZONE text with CRLF line endings. write picks one of two
 * shapes, depending on whether the zone has recurring transition rules. Each rule becomes one
 * component: yearlyRule translates Java's day-of-month indicator and weekday into RRULE parts, and
 * offset formats the UTC offsets. Times are written as local date-times without a zone suffix.
 */
package de.teltedex.caldavmail.protocol;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.Locale;

/**
 * Writes a VTIMEZONE for a Java zone from the rules in force today: one STANDARD/DAYLIGHT pair
 * with yearly RRULEs for zones with daylight saving time, else one STANDARD with the current
 * offset. The TZID is the zone id.
 */
final class SchedulingTimeZone {
    /**
     * Local wall-clock time, for example 19700329T020000.
     */
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

    private SchedulingTimeZone() {
    }

    static String write(ZoneId zone) {
        ZoneRules rules = zone.getRules();
        StringBuilder result = new StringBuilder("BEGIN:VTIMEZONE\r\nTZID:").append(zone.getId()).append("\r\n");
        // Without recurring rules, as for a fixed offset or a zone whose last change lies in the
        // past, only one STANDARD component with today's offset is written.
        if (rules.getTransitionRules().isEmpty()) {
            Instant now = Instant.now();
            ZoneOffset offset = rules.getOffset(now);
            ZoneOffsetTransition last = rules.previousTransition(now);
            // DTSTART is the local time just before the latest past transition. For a zone that
            // never changed it is 1970-01-01 00:00, and FROM then equals TO.
            LocalDateTime start = last == null ? LocalDateTime.of(1970, 1, 1, 0, 0) : last.getDateTimeBefore();
            ZoneOffset before = last == null ? offset : last.getOffsetBefore();
            result.append("BEGIN:STANDARD\r\nDTSTART:").append(LOCAL.format(start)).append("\r\n")
                    .append("TZOFFSETFROM:").append(offset(before)).append("\r\n")
                    .append("TZOFFSETTO:").append(offset(offset)).append("\r\n")
                    .append("END:STANDARD\r\n");
        } else {
            for (ZoneOffsetTransitionRule rule : rules.getTransitionRules()) {
                // Daylight when the offset after exceeds the standard offset; Europe/Berlin's
                // March rule goes to +01:00 above a +01:00 standard, so +02:00.
                String kind = rule.getOffsetAfter().getTotalSeconds() > rule.getStandardOffset().getTotalSeconds()
                        ? "DAYLIGHT" : "STANDARD";
                // The 1970 transition anchors the RRULE; getDateTimeBefore is the local time in
                // the old offset.
                ZoneOffsetTransition first = rule.createTransition(1970);
                result.append("BEGIN:").append(kind).append("\r\n")
                        .append("DTSTART:").append(LOCAL.format(first.getDateTimeBefore())).append("\r\n")
                        .append("RRULE:").append(yearlyRule(rule)).append("\r\n")
                        .append("TZOFFSETFROM:").append(offset(rule.getOffsetBefore())).append("\r\n")
                        .append("TZOFFSETTO:").append(offset(rule.getOffsetAfter())).append("\r\n")
                        .append("END:").append(kind).append("\r\n");
            }
        }
        return result.append("END:VTIMEZONE\r\n").toString();
    }

    /**
     * A positive day indicator means the weekday on or after that day, a negative one the weekday
     * on or before that day counted from the month's end.
     */
    private static String yearlyRule(ZoneOffsetTransitionRule rule) {
        StringBuilder value = new StringBuilder("FREQ=YEARLY;BYMONTH=").append(rule.getMonth().getValue());
        int day = rule.getDayOfMonthIndicator();
        DayOfWeek weekday = rule.getDayOfWeek();
        // No weekday means a fixed date, for example day 1 gives BYMONTHDAY=1.
        if (weekday == null) {
            return value.append(";BYMONTHDAY=").append(day).toString();
        }
        String code = weekday.name().substring(0, 2).toUpperCase(Locale.ROOT);
        // "Last weekday" is kept by Java as the weekday on or after day length - 6.
        if (day == -1 || day > 0 && day + 6 == rule.getMonth().minLength()) {
            return value.append(";BYDAY=-1").append(code).toString();
        }
        // Indicators 1, 8, 15 and so on give the nth weekday, for example 8 gives (8 - 1) / 7 + 1
        // = 2, so BYDAY=2SU.
        if (day > 0 && (day - 1) % 7 == 0) return value.append(";BYDAY=").append((day - 1) / 7 + 1).append(code).toString();
        // Any other indicator becomes the seven days from it, for example 2 gives
        // BYMONTHDAY=2,3,4,5,6,7,8;BYDAY=SU, and -2 gives -2 down to -8.
        StringBuilder days = new StringBuilder();
        for (int index = 0; index < 7; index++) {
            if (index > 0) days.append(',');
            days.append(day > 0 ? day + index : day - index);
        }
        return value.append(";BYMONTHDAY=").append(days).append(";BYDAY=").append(code).toString();
    }

    private static String offset(ZoneOffset offset) {
        // For example, -12600 s gives "-0330"; seconds are added only when nonzero, so +1172 s
        // gives "+001932".
        int seconds = offset.getTotalSeconds();
        int absolute = Math.abs(seconds);
        String value = String.format(Locale.ROOT, "%s%02d%02d", seconds < 0 ? "-" : "+",
                absolute / 3600, absolute / 60 % 60);
        return absolute % 60 == 0 ? value : value + String.format(Locale.ROOT, "%02d", absolute % 60);
    }
}
