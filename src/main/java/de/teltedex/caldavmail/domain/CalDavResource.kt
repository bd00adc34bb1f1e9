/*
 * Value holder pairing a CalDAV href and etag with iCalendar text.
 */
package de.teltedex.caldavmail.domain

data class CalDavResource(val href: String, val etag: String, val icalendar: String)
