/*
 * Holds a snapshot of flat nullable string values plus lists of attendee, reminder and property
 * maps.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptFrame internal constructor(
    val values: Map<String, String?>,
    val attendees: List<Map<String, String?>>,
    val reminders: List<Map<String, String?>>,
    val properties: List<Map<String, String?>>
)
