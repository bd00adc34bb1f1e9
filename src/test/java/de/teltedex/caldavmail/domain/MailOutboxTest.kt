/*
 * Exercises MailOutbox against fakes held in memory. A map stands in for secure storage. A draft
 * repository turns a draft into "MIME:" plus its subject and records sent copies. A sender records
 * submitted MIME or throws a chosen exception. The outbox persists its queue through the storage
 * fake and prepares MIME through the repository. It hands the result to the sender and reports
 * each finished mail to the callback. The tests cover sending, the QUEUED and INVALID outcomes,
 * calendar replies queued once with a kept receipt, and staged drafts written on close.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MailOutboxTest {
    /**
     * read gives null for an unknown name, as a store with nothing saved would.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * load and loadAsNew call error, so any outbox path that reaches them fails the test at once.
     */
    private class Drafts : AccountMailDraftRepository {
        val sent = mutableListOf<String>()
        var rejectPrepare = false
        override suspend fun load(account: AccountDraft, mailboxId: String, uid: String, uidValidity: Long) = error("unused")
        override suspend fun loadAsNew(account: AccountDraft, mailboxId: String, uid: String, uidValidity: Long) = error("unused")
        override suspend fun save(account: AccountDraft, draft: MailDraft) = draft
        /**
         * With rejectPrepare set, the draft is refused as malformed; the outbox marks such a mail
         * INVALID instead of retrying it.
         */
        override suspend fun prepare(account: AccountDraft, draft: MailDraft): String {
            if (rejectPrepare) throw MailDraftRejectedException(IllegalArgumentException("to"))
            return "MIME:" + draft.subject
        }
        override suspend fun remove(account: AccountDraft, draft: MailDraft) {}
        override suspend fun discard(account: AccountDraft, draft: MailDraft) {}
        override suspend fun appendSent(account: AccountDraft, encodedMime: String) { sent += encodedMime }
    }

    /**
     * When failure is set, it is thrown before anything is recorded, so submitted stays empty for
     * a failed submission.
     */
    private class Sender(val failure: Exception? = null) : AccountMessageSender {
        val submitted = mutableListOf<String>()
        /**
         * Records the MIME the outbox prepared, which lets the tests compare it with the copy kept
         * as sent.
         */
        override suspend fun submitQueued(account: AccountDraft, draft: MailDraft) {
            failure?.let { throw it }
            submitted += draft.encodedMime
        }
        /**
         * Every operation the outbox does not use throws, which pins the tests to submitQueued
         * alone.
         */
        override suspend fun send(account: AccountDraft, to: String, cc: String, bcc: String, subject: String, body: String) = error("unused")
        override suspend fun prepareCalendarReply(account: AccountDraft, event: CalendarEvent, answer: InvitationAnswer, comment: String) = error("unused")
        override suspend fun prepareInvitationProposal(account: AccountDraft, invitation: CalendarInvitationDetails, occurrence: CalendarEvent, start: Long, end: Long, comment: String) = error("unused")
        override suspend fun sendCalendarInvitation(account: AccountDraft, event: CalendarEvent) = error("unused")
        override suspend fun sendCalendarUpdate(account: AccountDraft, event: CalendarEvent, recipients: List<String>) = error("unused")
        override suspend fun sendCalendarCancellation(account: AccountDraft, event: CalendarEvent, recipients: List<String>, optionalComment: String, entireEvent: Boolean) = error("unused")
        override suspend fun prepareCalendarCancellationDraft(account: AccountDraft, target: CalendarEvent, cancellation: CalendarEvent, recipients: List<String>, draft: MailDraft) = error("unused")
    }

    private val account = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
    private val storage = MemoryStorage()
    private val drafts = Drafts()
    private val collected = mutableListOf<String>()
    /**
     * The callback collects the ids of drafts the outbox reports after sending; only the
     * successful send adds one.
     */
    private val outbox = MailOutbox(storage, drafts) { _, draft -> collected += draft.id }

    /**
     * The id doubles as the subject, so draft("a") is prepared as "MIME:a".
     */
    private fun draft(id: String) = MailDraft(id = id, accountKey = account.accountKey(), to = "you@example.org", subject = id)

    @Test
    fun queuedMailIsPreparedSentCopiedAndLeavesTheOutbox() = runBlocking {
        val sender = Sender()
        // enqueueCurrentDraft builds the draft from the block and returns its id for send.
        val id = outbox.enqueueCurrentDraft { draft("a") }
        outbox.send(id, account, sender)
        // The same prepared MIME goes to the sender and to the sent copy, so it is built once per
        // send.
        assertEquals(listOf("MIME:a"), sender.submitted)
        assertEquals(listOf("MIME:a"), drafts.sent)
        assertEquals(listOf("a"), collected)
        assertTrue(outbox.list(account.accountKey()).isEmpty())
    }

    @Test
    fun submissionNotStartedStaysQueuedAndRejectedDraftBecomesInvalid() = runBlocking {
        outbox.enqueueCurrentDraft { draft("b") }
        // MailNotSubmittedException marks a submission that never started, so the mail stays
        // QUEUED for a later retry.
        outbox.send("b", account, Sender(MailNotSubmittedException(RuntimeException())))
        assertEquals(OutgoingMailState.QUEUED, outbox.list(account.accountKey()).single().state)
        drafts.rejectPrepare = true
        outbox.enqueueCurrentDraft { draft("c") }
        outbox.send("c", account, Sender())
        // Mail "b" is still queued, so the entry for "c" is picked by its id.
        val invalid = outbox.list(account.accountKey()).single { it.draft.id == "c" }
        assertEquals(OutgoingMailState.INVALID, invalid.state)
        // prepared stays false because prepare threw before any MIME existed.
        assertFalse(invalid.prepared)
    }

    @Test
    fun calendarReplyIsQueuedOnceAndKeepsOnlyItsReceipt() = runBlocking {
        // The id comes from calendarReplyMailId("op"), and the MIME is set beforehand, so send
        // skips the repository's prepare.
        val reply = draft(calendarReplyMailId("op")).copy(remoteMailboxId = "@calendar", encodedMime = "ICS")
        outbox.enqueuePreparedCalendarReplyOnce(reply, retainReceipt = true)
        // A second enqueue for the same operation is ignored; the MIME later submitted is still
        // "ICS", not "OTHER".
        outbox.enqueuePreparedCalendarReplyOnce(reply.copy(encodedMime = "OTHER"), retainReceipt = true)
        val sender = Sender()
        outbox.send(reply.id, account, sender)
        assertEquals(listOf("ICS"), sender.submitted)
        // The receipt stays stored (so the reply is never queued again) but is not listed.
        assertTrue(outbox.preparedCalendarReply(account.accountKey(), "op")!!.isCalendarReplyReceiptOnly())
        assertTrue(outbox.list(account.accountKey()).isEmpty())
        // Storage ends with one entry that decodes to one record: the receipt that replaced the
        // queued reply.
        assertEquals(1, MailOutboxCodec.decode(storage.values.values.single()).size)
    }

    @Test
    fun stagedDraftsAreWrittenOnCloseAndSendingCannotBeRemoved() = runBlocking {
        // stage only holds the draft in memory; prepareToClose writes it, after which list shows
        // it as DRAFT.
        outbox.stage(draft("d"))
        assertTrue(outbox.prepareToClose())
        assertEquals(OutgoingMailState.DRAFT, outbox.list(account.accountKey()).single().state)
        // Once marked SENDING, the entry cannot be removed and remove throws.
        outbox.finish("d", OutgoingMailState.SENDING)
        assertTrue(runCatching { outbox.remove("d", account.accountKey()) }.isFailure)
    }
}
