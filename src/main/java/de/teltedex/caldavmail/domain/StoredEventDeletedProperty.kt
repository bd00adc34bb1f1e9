/*
 * Holds a property reference for reading a stored event's deleted flag.
 */
package de.teltedex.caldavmail.domain

import kotlin.reflect.KProperty1

private val storedEventDeleted: KProperty1<StoredCalendarEvent, Boolean> = StoredCalendarEvent::deleted
