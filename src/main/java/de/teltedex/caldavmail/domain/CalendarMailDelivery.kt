/*
 * Holds four independent delivery status flags, all false by default.
 */
package de.teltedex.caldavmail.domain

data class CalendarMailDelivery(
    val queued: Boolean = false,
    val sentCopyPending: Boolean = false,
    val reviewRequired: Boolean = false,
    val invalid: Boolean = false,
)
