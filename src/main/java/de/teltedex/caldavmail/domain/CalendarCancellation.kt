/*
 * Holds a cancellation's sequence number, stamp and comment, empty by default.
 */
package de.teltedex.caldavmail.domain

data class CalendarCancellation(
    val sequence: Int,
    val stamp: String,
    val comment: String = "",
)
