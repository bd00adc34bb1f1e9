/*
 * Immutable input describing an event to be written: the edited fields, attendee roles and
 * statuses, attachments, and the CalDAV URL and ETag of the version being replaced. All three
 * constructors chain to the full one, which normalises inputs so that no string or collection
 * getter returns null. Null strings become empty, null collections become empty, and supplied
 * collections are copied into unmodifiable ones. Reminder and buffer minutes stay nullable
 * Integers and are stored as given.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CalendarEventPayload {
    private final String uid;
    private final String title;
    private final String description;
    private final String location;
    private final long startEpochMillis;
    private final long endEpochMillis;
    private final String timeZoneId;
    private final String organizer;
    private final List<String> attendees;
    private final List<String> optionalAttendees;
    private final Map<String, String> attendeeStatuses;
    private final int sequence;
    private final String recurrenceRule;
    private final Integer reminderMinutes;
    private final List<CalendarAttachmentData> attachments;
    private final String resourceUrl;
    private final String etag;
    private final boolean allDay;
    private final CalendarShowAs showAs;
    private final Integer bufferBeforeMinutes;
    private final Integer bufferAfterMinutes;

    /**
     * Defaults show-as to BUSY and leaves both buffers null by chaining through the next
     * constructor.
     */
    public CalendarEventPayload(
            String uid,
            String title,
            String description,
            String location,
            long startEpochMillis,
            long endEpochMillis,
            String timeZoneId,
            String organizer,
            List<String> attendees,
            List<String> optionalAttendees,
            Map<String, String> attendeeStatuses,
            int sequence,
            String recurrenceRule,
            Integer reminderMinutes,
            List<CalendarAttachmentData> attachments,
            String resourceUrl,
            String etag,
            boolean allDay) {
        this(uid, title, description, location, startEpochMillis, endEpochMillis,
                timeZoneId, organizer, attendees, optionalAttendees, attendeeStatuses,
                sequence, recurrenceRule, reminderMinutes, attachments, resourceUrl,
                etag, allDay, CalendarShowAs.BUSY);
    }

    /**
     * Leaves both buffers null.
     */
    public CalendarEventPayload(
            String uid,
            String title,
            String description,
            String location,
            long startEpochMillis,
            long endEpochMillis,
            String timeZoneId,
            String organizer,
            List<String> attendees,
            List<String> optionalAttendees,
            Map<String, String> attendeeStatuses,
            int sequence,
            String recurrenceRule,
            Integer reminderMinutes,
            List<CalendarAttachmentData> attachments,
            String resourceUrl,
            String etag,
            boolean allDay,
            CalendarShowAs showAs) {
        this(uid, title, description, location, startEpochMillis, endEpochMillis,
                timeZoneId, organizer, attendees, optionalAttendees, attendeeStatuses,
                sequence, recurrenceRule, reminderMinutes, attachments, resourceUrl,
                etag, allDay, showAs, null, null);
    }

    /**
     * No field depends on another, so the assignment order is free. showAs is the only mandatory
     * argument and throws NullPointerException when null.
     */
    public CalendarEventPayload(
            String uid,
            String title,
            String description,
            String location,
            long startEpochMillis,
            long endEpochMillis,
            String timeZoneId,
            String organizer,
            List<String> attendees,
            List<String> optionalAttendees,
            Map<String, String> attendeeStatuses,
            int sequence,
            String recurrenceRule,
            Integer reminderMinutes,
            List<CalendarAttachmentData> attachments,
            String resourceUrl,
            String etag,
            boolean allDay,
            CalendarShowAs showAs,
            Integer bufferBeforeMinutes,
            Integer bufferAfterMinutes) {
        this.bufferBeforeMinutes = bufferBeforeMinutes;
        this.bufferAfterMinutes = bufferAfterMinutes;
        this.uid = uid == null ? "" : uid;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.location = location == null ? "" : location;
        this.startEpochMillis = startEpochMillis;
        this.endEpochMillis = endEpochMillis;
        this.timeZoneId = timeZoneId == null ? "" : timeZoneId;
        this.organizer = organizer == null ? "" : organizer;
        // List.copyOf and Map.copyOf throw NullPointerException on any null element, key or value,
        // so callers must not pass null entries. The copies also stop later changes to the
        // caller's collections from reaching the payload.
        this.attendees = attendees == null ? List.of() : List.copyOf(attendees);
        this.optionalAttendees = optionalAttendees == null ? List.of() : List.copyOf(optionalAttendees);
        this.attendeeStatuses = attendeeStatuses == null ? Map.of() : Map.copyOf(attendeeStatuses);
        // Negative sequences are clamped to 0: -3 becomes 0, while 5 stays 5.
        this.sequence = Math.max(0, sequence);
        this.recurrenceRule = recurrenceRule == null ? "" : recurrenceRule;
        // The reminder is not defaulted, unlike the strings and collections around it; null passes
        // through unchanged.
        this.reminderMinutes = reminderMinutes;
        this.attachments = attachments == null ? List.of() : List.copyOf(attachments);
        this.resourceUrl = resourceUrl == null ? "" : resourceUrl;
        this.etag = etag == null ? "" : etag;
        this.allDay = allDay;
        this.showAs = Objects.requireNonNull(showAs);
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

    public List<String> getOptionalAttendees() {
        return optionalAttendees;
    }

    public Map<String, String> getAttendeeStatuses() {
        return attendeeStatuses;
    }

    public int getSequence() {
        return sequence;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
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

    public Integer getBufferBeforeMinutes() {
        return bufferBeforeMinutes;
    }

    public Integer getBufferAfterMinutes() {
        return bufferAfterMinutes;
    }

    public CalendarShowAs getShowAs() {
        return showAs;
    }
}
