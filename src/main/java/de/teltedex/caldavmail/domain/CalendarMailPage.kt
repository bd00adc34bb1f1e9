/*
 * Pairs a cursor string with one page of signals held as string pairs.
 */
package de.teltedex.caldavmail.domain

data class CalendarMailPage(
    val cursor: String,
    val signals: List<Pair<String, String>>
)
