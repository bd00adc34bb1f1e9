/*
 * Replaces an existing mail draft with a new one in the outbox, as a suspend function that takes a
 * CoroutineScope. It first makes sure the previous draft carries MIME text, taken from a matching
 * unprepared outbox DRAFT entry or loaded through outbox.drafts. The returned draft is built from
 * the replacement with that MIME. Outbox reads and writes run under outbox.mutex. The previous
 * draft is staged and flushed, confirmed present, passed to drafts.discard, and then every
 * matching DRAFT entry is rewritten.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

private class ReassignDraftBlock(
    private val previous: MailDraft,
    private val outbox: MailOutbox,
    private val account: AccountDraft,
    private val replacement: MailDraft,
) : suspend (CoroutineScope) -> MailDraft {
    override suspend fun invoke(scope: CoroutineScope): MailDraft {
        // A remote draft without local MIME gets it from the queued outbox entry or from the server.
        val original = if (
            previous.encodedMime.isNotBlank() ||
            previous.remoteUid.isBlank()
        ) {
            // The previous draft is used as is when it already has MIME or has no remote UID, so
            // no lookup is needed.
            previous
        } else {
            val known = outbox.mutex.withLock {
                outbox.read().firstOrNull { item ->
                    item.state == OutgoingMailState.DRAFT &&
                        !item.prepared &&
                        item.draft.id == previous.id &&
                        item.draft.accountKey == previous.accountKey &&
                        item.draft.hasSameRemoteLocation(previous)
                }?.draft?.encodedMime?.takeIf(String::isNotBlank)
            }
            // The loaded draft must have the same id and non-blank MIME; otherwise check throws
            // IllegalStateException before anything is staged.
            val mime = known ?: outbox.drafts.load(
                account,
                previous.remoteMailboxId,
                previous.remoteUid,
                previous.remoteUidValidity,
            ).also { loaded ->
                check(loaded.id == previous.id && loaded.encodedMime.isNotBlank()) {
                    "Der ursprüngliche IMAP-Entwurf konnte nicht sicher identifiziert werden."
                }
            }.encodedMime
            previous.copy(encodedMime = mime)
        }
        // The replacement keeps its own MIME only when original has none, as for a local draft
        // with empty MIME and no remote UID.
        val draft = replacement.copy(
            encodedMime = original.encodedMime.ifBlank { replacement.encodedMime },
        )
        outbox.stage(original)
        outbox.flushDrafts()
        // A DRAFT entry with the previous id and account must exist after the flush; if it does
        // not, check throws and discard never runs.
        outbox.mutex.withLock {
            check(
                outbox.read().any {
                    it.draft.id == previous.id &&
                        it.draft.accountKey == previous.accountKey &&
                        it.state == OutgoingMailState.DRAFT
                },
            )
        }
        outbox.drafts.discard(account, original)
        outbox.mutex.withLock {
            // Every DRAFT entry with the previous id and account becomes the replacement as a DRAFT.
            outbox.write(
                outbox.read().map { item ->
                    if (item.draft.id == previous.id &&
                        item.draft.accountKey == previous.accountKey &&
                        item.state == OutgoingMailState.DRAFT
                    ) {
                        OutgoingMail(draft, OutgoingMailState.DRAFT)
                    } else {
                        // Entries of other ids, accounts or states pass through unchanged.
                        item
                    }
                },
            )
        }
        // The returned draft is the same value written into the outbox.
        return draft
    }
}
