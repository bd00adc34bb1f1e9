/*
 * Carries a published count, the URIs still pending, and a flag for pending private changes.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCalendarPublishResult(
    val published: Int,
    val pendingUris: List<String>,
    val privateChangesPending: Boolean,
)
