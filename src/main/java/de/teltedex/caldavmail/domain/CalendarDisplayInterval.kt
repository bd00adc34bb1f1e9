/*
 * Holds a display time span as start and end epoch milliseconds.
 */
package de.teltedex.caldavmail.domain

data class CalendarDisplayInterval(val startEpochMillis: Long, val endEpochMillis: Long)
