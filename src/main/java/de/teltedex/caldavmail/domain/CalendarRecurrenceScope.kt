/*
 * A choice between a single recurrence instance and the whole series.
 */
package de.teltedex.caldavmail.domain

enum class CalendarRecurrenceScope { INSTANCE, SERIES }
