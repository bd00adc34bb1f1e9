/*
 * Pairs a calendar source id with its original document reference.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSource(
    val sourceId: String,
    val document: CalendarOriginalReference,
)
