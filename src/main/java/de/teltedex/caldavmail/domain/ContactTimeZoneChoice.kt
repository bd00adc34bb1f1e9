/*
 * Holds a time zone's id, its display label and formatted offset.
 */
package de.teltedex.caldavmail.domain

data class ContactTimeZoneChoice(
    val id: String,
    val label: String,
    val offset: String,
)
