/*
 * Pairs a set of child tags with a flag for releasing the summary slot.
 */
package de.teltedex.caldavmail.domain

data class MailNotificationExpansion(
    val childTags: Set<String>,
    val releasesSummarySlot: Boolean,
)
