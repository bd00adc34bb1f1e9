package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Requests small utility windows from anywhere in the mail tree.  A request whose id is
 * already open is ignored.
 */
object MailWindows {
    /**
     * Shared process-wide; whoever shows the windows must remove a request on close, or its id
     * stays blocked.
     */
    val requests: SnapshotStateList<MailWindowRequest> = mutableStateListOf<MailWindowRequest>()

    fun open(id: String, title: String, content: @Composable (onClose: () -> Unit) -> Unit) {
        // Duplicate ids are dropped rather than replaced, so reopening keeps the existing window's
        // title and content.
        if (requests.none { it.id == id }) {
            requests += MailWindowRequest(id, title, content)
        }
    }
}
