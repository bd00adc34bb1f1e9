/*
 * Builds a string snapshot of a projected event for an owner by joining three encoded parts with
 * CollectionFields.encode: native values, native attendees and reminders.
 */
@file:JvmName("DavDeviceCalendarNativeBaselineKt")

package de.teltedex.caldavmail.domain

internal fun davCalendarLegacyProjectionBaseline(
    event: DavDeviceProjectedCalendarEvent,
    owner: String
): String =
    arrayOf(
        encodeDavCalendarValues(davCalendarNativeValues(event, owner)),
        encodeDavCalendarChildren(davCalendarNativeAttendees(event, owner)),
        encodeDavCalendarChildren(event.reminders)
    ).let(CollectionFields::encode)
