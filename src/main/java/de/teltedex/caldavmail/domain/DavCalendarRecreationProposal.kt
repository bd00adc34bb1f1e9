/*
 * Holds the values for a recreation, including the historical reference, and keeps them out of
 * toString; revalidate just runs the suspending checkpoint its creator supplied.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarRecreationProposal(
    val observation: DavCalendarPresenceProposal,
    val requestVersion: String,
    val historical: CalendarOriginalReference,
    val recipe: DavCalendarKeptDocumentRecipe,
    val principal: CalendarPrincipalIdentity,
    val revisionEpochMillis: Long,
    private val checkpoint: suspend () -> Unit
) {
    suspend fun revalidate() {
        checkpoint()
    }

    override fun toString(): String = "DavCalendarRecreationProposal"
}
