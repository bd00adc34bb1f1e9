/*
 * Tracks one message drag. start records the payload and pointer, and update moves the pointer.
 * Every change to the pointer, targets or viewport re-resolves which registered mailbox lies under
 * the pointer. Layout code reports drop-target and viewport bounds separately. finish turns a
 * hovered target into a context request and clears the drag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import de.teltedex.caldavmail.domain.Mailbox

internal class MailDragState {
    var payload by mutableStateOf<MailDragPayload?>(null)
        private set
    var position by mutableStateOf(Offset.Zero)
        private set
    var hovered by mutableStateOf<Mailbox?>(null)
        private set

    private val targets = mutableMapOf<String, Pair<Mailbox, Rect>>()
    private var viewport: Rect? = null

    fun target(mailbox: Mailbox, bounds: Rect) {
        // The "morga-local-outbox" mailbox and non-selectable mailboxes never become targets.
        // Registering an id again replaces its earlier bounds.
        if (mailbox.id == "morga-local-outbox" || !mailbox.selectable) return
        targets[mailbox.id] = mailbox to bounds
        resolve()
    }

    fun removeTarget(id: String) {
        targets.remove(id)
        resolve()
    }

    fun viewport(bounds: Rect) {
        viewport = bounds
        resolve()
    }

    fun start(value: MailDragPayload, point: Offset) {
        require(value.accountKey.isNotBlank())
        require(value.sourceMailboxId.isNotBlank())
        require(value.messageIds.isNotEmpty())
        require(value.sourceMailboxId != "morga-local-outbox")
        payload = value.copy(
            messageIds = value.messageIds.toSet(),
        )
        update(point)
    }

    fun update(point: Offset) {
        position = point
        resolve()
    }

    private fun resolve() {
        val dragged = payload
        if (dragged == null) {
            hovered = null
            return
        }
        // A null viewport does not block hovering. Only a known viewport that excludes the pointer
        // clears the hover.
        if (viewport?.contains(position) == false) {
            hovered = null
            return
        }
        // The source mailbox is skipped. When bounds overlap, the first matching entry in map
        // order wins.
        hovered = targets.values.firstOrNull { (mailbox, bounds) ->
            mailbox.id != dragged.sourceMailboxId && position in bounds
        }?.first
    }

    fun finish(): MailContextRequest? {
        val dragged = payload
        // A request is produced only when a drag is active and a target is hovered. Position is
        // left at its last updated value.
        val result = dragged?.let { hovered?.let { target -> MailContextRequest(it, position, target) } }
        cancel()
        return result
    }

    fun cancel() {
        payload = null
        hovered = null
    }
}
