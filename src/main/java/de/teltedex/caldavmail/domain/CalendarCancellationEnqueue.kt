/*
 * Cancels the event through the supplied function, then, under the outbox mutex, replaces the
 * outbox entry whose draft id matches the saved draft with a queued copy that carries the encoded
 * MIME.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class CalendarCancellationEnqueue(
    private val cancelEvent: suspend () -> Unit,
    private val outbox: MailOutbox,
    private val saved: MailDraft,
    private val encoded: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        cancelEvent()
        // Read and write share one lock, so no other holder of this mutex can change the outbox
        // between them.
        outbox.mutex.withLock {
            // Entries with other ids pass through unchanged; if none match, the list is written
            // back as it was read.
            outbox.write(
                outbox.read().map { outgoing ->
                    if (outgoing.draft.id == saved.id) OutgoingMail(
                        saved.copy(encodedMime = encoded),
                        OutgoingMailState.QUEUED,
                        true,
                    ) else outgoing
                },
            )
        }
    }
}
