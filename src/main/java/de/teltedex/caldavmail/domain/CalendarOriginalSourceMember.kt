/*
 * Pairs a record id with one original calendar component.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourceMember(
    val recordId: String,
    val component: CalendarOriginalComponent,
)
