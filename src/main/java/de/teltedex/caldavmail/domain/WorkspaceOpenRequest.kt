/*
 * Bundles an app section to open with an integer sequence and optional note, mail-account and
 * new-mail targets.
 */
package de.teltedex.caldavmail.domain

data class WorkspaceOpenRequest(
    val section: AppSection,
    val sequence: Int,
    val notePage: NotePageTarget? = null,
    val mailAccountKey: String? = null,
    val mailTarget: NewMailNotificationTarget? = null
)
