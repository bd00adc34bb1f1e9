/*
 * Declares platform actions for a message: opening drafts, printing or PDF export, map lookup.
 */
package de.teltedex.caldavmail.ui

internal interface PlatformMessageCommands {
    fun openDraft(to: String, subject: String, body: String)
    fun printOrSavePdf(subject: String, document: String, onError: (Exception) -> Unit)
    fun openMapLocation(location: String)
}
