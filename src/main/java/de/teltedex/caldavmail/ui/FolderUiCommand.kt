/*
 * Pairs a folder action with an optional target mailbox, null by default.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.Mailbox

internal data class FolderUiCommand(
    val action: MailFolderAction,
    val folder: Mailbox? = null,
)
