/*
 * Immutable bundle of the values for a reconnect update, including an optional reply plan;
 * revalidate only runs the supplied suspending checkpoint, and toString prints none of the fields.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarReconnectUpdateProposal(
    val observation: DavCalendarPresenceProposal,
    val requestVersion: String,
    val recipe: DavCalendarKeptDocumentRecipe,
    val principal: CalendarPrincipalIdentity,
    val revisionEpochMillis: Long,
    val scheduledText: String,
    val reply: DavCalendarReplyPlan?,
    private val checkpoint: suspend () -> Unit
) {
    suspend fun revalidate() {
        checkpoint()
    }

    override fun toString(): String = "DavCalendarReconnectUpdateProposal"
}
