/*
 * Immutable result of parsing an iCalendar invitation. It holds the METHOD, identifying and
 * descriptive fields, times, recurrence data, reminder, attachments and the raw text it came from.
 * Only code in this package can construct it. The constructor copies the attendee and attachment
 * lists into unmodifiable lists and stores other values as given. Show-as is derived from the raw
 * text on each call rather than stored.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

public final class CalendarInvitation {

    private final String method;
    private final String uid;
    private final int sequence;
    private final String summary;
    private final String description;
    private final String location;
    private final String organizer;
    private final List<String> attendees;
    private final long startEpochMillis;
    private final long endEpochMillis;
    private final String timeZoneId;
    private final String recurrenceRule;
    private final String recurrenceId;
    private final Integer reminderMinutes;
    private final List<CalendarAttachmentData> attachments;
    private final String periodLabel;
    private final String rawCalendar;
    private final boolean allDay;

    /**
     * Both lists must be non-null and free of null elements, because List.copyOf throws
     * NullPointerException otherwise. Strings are not defaulted, so the uid and organizer must be
     * non-null wherever isActionableRequest may be called.
     */
    CalendarInvitation(
            String method,
            String uid,
            int sequence,
            String summary,
            String description,
            String location,
            String organizer,
            List<String> attendees,
            long startEpochMillis,
            long endEpochMillis,
            String timeZoneId,
            String recurrenceRule,
            String recurrenceId,
            Integer reminderMinutes,
            List<CalendarAttachmentData> attachments,
            String periodLabel,
            String rawCalendar,
            boolean allDay) {
        this.method = method;
        this.uid = uid;
        this.sequence = sequence;
        this.summary = summary;
        this.description = description;
        this.location = location;
        this.organizer = organizer;
        this.attendees = List.copyOf(attendees);
        this.startEpochMillis = startEpochMillis;
        this.endEpochMillis = endEpochMillis;
        this.timeZoneId = timeZoneId;
        this.recurrenceRule = recurrenceRule;
        this.recurrenceId = recurrenceId;
        this.reminderMinutes = reminderMinutes;
        this.attachments = List.copyOf(attachments);
        this.periodLabel = periodLabel;
        this.rawCalendar = rawCalendar;
        this.allDay = allDay;
    }

    public String getMethod() {
        return method;
    }

    public String getUid() {
        return uid;
    }

    public int getSequence() {
        return sequence;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public List<String> getAttendees() {
        return attendees;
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

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public Integer getReminderMinutes() {
        return reminderMinutes;
    }

    public List<CalendarAttachmentData> getAttachments() {
        return attachments;
    }

    public String getPeriodLabel() {
        return periodLabel;
    }

    public String getRawCalendar() {
        return rawCalendar;
    }

    public CalendarShowAs getShowAs() {
        return CalendarShowAs.fromCalendar(rawCalendar);
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Actionable only when METHOD is exactly REQUEST (case-sensitive) and both UID and organizer
     * are non-blank. A REPLY, or a REQUEST with a blank organizer, is not actionable. With any
     * other method, && short-circuits before isBlank, so null uid or organizer values are never
     * touched.
     */
    public boolean isActionableRequest() {
        return "REQUEST".equals(method)
                && !uid.isBlank()
                && !organizer.isBlank();
    }
}
