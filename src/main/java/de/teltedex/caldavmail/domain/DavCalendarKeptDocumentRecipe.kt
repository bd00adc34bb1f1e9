/*
 * Read-only bundle of document text with per-key field sets, native maps and participation edits.
 */
package de.teltedex.caldavmail.domain

class DavCalendarKeptDocumentRecipe(
    val text: String,
    val fields: Map<String, Set<String>>,
    val membershipChanged: Boolean,
    val nativeTargets: Map<String, String>,
    val nativeBefore: Map<String, String>,
    val nativeCreates: Map<String, String>,
    val participationEdits: Map<String, DavCalendarParticipationEdit>,
) {
    /**
     * Prints only the class name, so logging never exposes the text or maps.
     */
    override fun toString(): String = "DavCalendarKeptDocumentRecipe"
}
