/*
 * Read-only view of one calendar event, built from a parsed CalendarInvitation plus the CalDAV
 * resource URL and ETag it was loaded from. Scalar fields are copied at construction. Show-as,
 * buffers, cancellation and per-attendee details are read from the raw iCalendar text on each
 * call, through CalendarMailScanner and ICalendarInvitationParser. The package-private copy
 * constructor produces occurrences of a recurring event that differ only in start, end and
 * recurrence id. Attendee helpers read only the ATTENDEE lines that sit directly inside the first
 * VEVENT.
 */
package de.teltedex.caldavmail.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CalendarEventInfo {
    private final String uid;
    private final String title;
    private final String description;
    private final String location;
    private final long startEpochMillis;
    private final long endEpochMillis;
    private final String timeZoneId;
    private final String organizer;
    private final List<String> attendees;
    private final int sequence;
    private final String recurrenceRule;
    private final String recurrenceId;
    private final String periodLabel;
    private final Integer reminderMinutes;
    private final List<CalendarAttachmentData> attachments;
    private final String resourceUrl;
    private final String etag;
    private final boolean allDay;
    private final String rawCalendar;

    /**
     * Used where no CalDAV resource is known; URL and ETag become empty strings.
     */
    public CalendarEventInfo(CalendarInvitation invitation) {
        this(invitation, "", "");
    }

    /**
     * A null URL or ETag is stored as an empty string. Every other value comes straight from the
     * invitation, whose attendee and attachment lists are already unmodifiable copies.
     */
    public CalendarEventInfo(CalendarInvitation invitation, String resourceUrl, String etag) {
        uid = invitation.getUid();
        title = invitation.getSummary();
        description = invitation.getDescription();
        location = invitation.getLocation();
        startEpochMillis = invitation.getStartEpochMillis();
        endEpochMillis = invitation.getEndEpochMillis();
        timeZoneId = invitation.getTimeZoneId();
        organizer = invitation.getOrganizer();
        attendees = invitation.getAttendees();
        sequence = invitation.getSequence();
        recurrenceRule = invitation.getRecurrenceRule();
        recurrenceId = invitation.getRecurrenceId();
        periodLabel = invitation.getPeriodLabel();
        reminderMinutes = invitation.getReminderMinutes();
        attachments = invitation.getAttachments();
        this.resourceUrl = resourceUrl == null ? "" : resourceUrl;
        this.etag = etag == null ? "" : etag;
        allDay = invitation.isAllDay();
        rawCalendar = invitation.getRawCalendar();
    }

    /**
     * Copies every field from source except start, end and recurrence id. The raw calendar is
     * shared, so methods that read it (status, cancellation, RECURRENCE-ID, attendee parameters)
     * still see the source's text rather than the occurrence's.
     */
    CalendarEventInfo(CalendarEventInfo source, long startEpochMillis, long endEpochMillis, String recurrenceId) {
        uid = source.uid;
        title = source.title;
        description = source.description;
        location = source.location;
        this.startEpochMillis = startEpochMillis;
        this.endEpochMillis = endEpochMillis;
        timeZoneId = source.timeZoneId;
        organizer = source.organizer;
        attendees = source.attendees;
        sequence = source.sequence;
        recurrenceRule = source.recurrenceRule;
        this.recurrenceId = recurrenceId;
        periodLabel = source.periodLabel;
        reminderMinutes = source.reminderMinutes;
        attachments = source.attachments;
        resourceUrl = source.resourceUrl;
        etag = source.etag;
        allDay = source.allDay;
        rawCalendar = source.rawCalendar;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public long getStartEpochMillis() {
        return startEpochMillis;
    }

    public long getEndEpochMillis() {
        return endEpochMillis;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getOrganizer() {
        return organizer;
    }

    public List<String> getAttendees() {
        return attendees;
    }

    public int getSequence() {
        return sequence;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public String getPeriodLabel() {
        return periodLabel;
    }

    public Integer getReminderMinutes() {
        return reminderMinutes;
    }

    public List<CalendarAttachmentData> getAttachments() {
        return attachments;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getEtag() {
        return etag;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Parsed from the raw text on every call, not cached.
     */
    public CalendarShowAs getShowAs() {
        return CalendarShowAs.fromCalendar(rawCalendar);
    }

    public Integer getBufferBeforeMinutes() {
        return CalendarTimeBufferProperties.read(rawCalendar, "X-MORGA-BUFFER-BEFORE");
    }

    public Integer getBufferAfterMinutes() {
        return CalendarTimeBufferProperties.read(rawCalendar, "X-MORGA-BUFFER-AFTER");
    }

    /**
     * Compares STATUS ignoring case, so 'cancelled' also counts; equalsIgnoreCase returns false
     * for null, so a null value is never cancelled.
     */
    public boolean isCancelled() {
        return "CANCELLED".equalsIgnoreCase(
                CalendarMailScanner.property(rawCalendar, "STATUS"));
    }

    public String getCancellationStamp() {
        return CalendarMailScanner.property(rawCalendar, "X-MORGA-CANCEL");
    }

    /**
     * COMMENT is iCalendar text, so escape sequences are undone before it is returned.
     */
    public String getCancellationComment() {
        return ICalendarInvitationParser.unescape(
                CalendarMailScanner.property(rawCalendar, "COMMENT"));
    }

    /**
     * Unlike getRecurrenceId, which the copy constructor can replace, this reads RECURRENCE-ID
     * exactly as written in the raw calendar.
     */
    String originalRecurrenceId() {
        return CalendarMailScanner.property(rawCalendar, "RECURRENCE-ID");
    }

    String rawCalendar() {
        return rawCalendar;
    }

    /**
     * True when the RECURRENCE-ID line carries a non-blank RANGE parameter, such as
     * RANGE=THISANDFUTURE. A separator at or below zero yields false, because no parameter section
     * can be cut from such a line.
     */
    boolean hasRangedRecurrenceId() {
        String line = CalendarMailScanner.eventPropertyLine(rawCalendar, "RECURRENCE-ID");
        int separator = ICalendarInvitationParser.valueSeparator(line);
        return separator > 0 && !ICalendarInvitationParser.parameter(
                line.substring(0, separator), "RANGE").isBlank();
    }

    /**
     * Returns the upper-cased, trimmed PARTSTAT of the first ATTENDEE whose address equals the
     * trimmed argument, ignoring case. It returns empty when the argument or raw calendar is null
     * or blank, or when no attendee matches.
     */
    public String getAttendeeStatus(String emailAddress) {
        if (emailAddress == null
                || emailAddress.isBlank()
                || rawCalendar == null
                || rawCalendar.isBlank()) {
            return "";
        }

        // Lines whose value separator is not positive are skipped, because neither parameters nor
        // address can be split from them.
        for (String line : eventAttendeeLines()) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator <= 0) {
                continue;
            }
            String left = line.substring(0, separator);
            String attendee = ICalendarInvitationParser.mailValue(
                    line.substring(separator + 1));
            if (!attendee.equalsIgnoreCase(emailAddress.trim())) {
                continue;
            }
            return ICalendarInvitationParser.parameter(left, "PARTSTAT")
                    .trim()
                    .toUpperCase(Locale.ROOT);
        }

        return "";
    }

    /**
     * Maps each attendee address to its upper-cased PARTSTAT in document order. A repeated address
     * keeps its first position but its last status, because LinkedHashMap.put replaces the value
     * without reordering.
     */
    public Map<String, String> getAttendeeStatuses() {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawCalendar == null || rawCalendar.isBlank()) {
            return result;
        }
        for (String line : eventAttendeeLines()) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator <= 0) {
                continue;
            }
            String left = line.substring(0, separator);
            String attendee = ICalendarInvitationParser.mailValue(
                    line.substring(separator + 1));
            if (attendee.isBlank()) {
                continue;
            }
            String status = ICalendarInvitationParser.parameter(left, "PARTSTAT")
                    .trim()
                    .toUpperCase(Locale.ROOT);
            result.put(attendee, status);
        }
        return result;
    }

    /**
     * Unlike the other attendee helpers, this iterates the parsed attendee list. For each attendee
     * it looks up the property named by CalendarMailDavService.replyRevisionKey, and attendees
     * with a blank value are left out.
     */
    public Map<String, String> getAttendeeResponseRevisions() {
        Map<String, String> result = new LinkedHashMap<>();
        for (String attendee : attendees) {
            String key = CalendarMailDavService.replyRevisionKey(attendee);
            String revision = CalendarMailScanner.property(rawCalendar, key);
            if (!revision.isBlank()) {
                result.put(attendee, revision);
            }
        }
        return result;
    }

    /**
     * Collects addresses whose ROLE parameter equals OPT-PARTICIPANT ignoring case, in document
     * order, keeping duplicates and skipping blank addresses.
     */
    public List<String> getOptionalAttendees() {
        List<String> result = new ArrayList<>();
        if (rawCalendar == null || rawCalendar.isBlank()) {
            return result;
        }
        for (String line : eventAttendeeLines()) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator <= 0) {
                continue;
            }
            String left = line.substring(0, separator);
            if (!"OPT-PARTICIPANT".equalsIgnoreCase(
                    ICalendarInvitationParser.parameter(left, "ROLE"))) {
                continue;
            }
            String attendee = ICalendarInvitationParser.mailValue(
                    line.substring(separator + 1));
            if (!attendee.isBlank()) {
                result.add(attendee);
            }
        }
        return result;
    }

    /**
     * Depth counts nested BEGIN/END pairs after the first BEGIN:VEVENT, so ATTENDEE lines of
     * sub-components such as a VALARM (depth 2) are ignored. Lines are unfolded first so a folded
     * ATTENDEE line is seen whole. The scan returns at the END that closes the first VEVENT, so
     * later VEVENTs are never read.
     */
    private List<String> eventAttendeeLines() {
        ArrayList<String> lines = new ArrayList<>();
        int depth = 0;
        for (String original : ICalendarInvitationParser.unfold(rawCalendar).split("\r\n")) {
            String line = original.trim();
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                    depth = 1;
                }
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
                continue;
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                depth--;
                if (depth == 0) {
                    return lines;
                }
                continue;
            }
            if (depth != 1) {
                continue;
            }
            // Both prefixes are needed: 'ATTENDEE:' for a bare address, and 'ATTENDEE;' when
            // parameters such as PARTSTAT or ROLE follow the name.
            if (line.regionMatches(true, 0, "ATTENDEE:", 0, 9)
                    || line.regionMatches(true, 0, "ATTENDEE;", 0, 9)) {
                lines.add(line);
            }
        }
        // Reached only when the VEVENT is never closed; the lines collected so far are still
        // returned.
        return lines;
    }
}
