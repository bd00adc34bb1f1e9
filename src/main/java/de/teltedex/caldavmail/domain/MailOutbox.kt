package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public const val LOCAL_OUTBOX_ID: String = "morga-local-outbox"

private const val OUTBOX_STORAGE_NAME = "mail-outbox"
private const val AUTOSAVE_INTERVAL_MILLIS = 2_000L

/**
 * Local queue of outgoing mail, kept encrypted in [storage] in the [MailOutboxCodec] form.
 *
 * Drafts being edited are staged in memory and written as DRAFT entries by the autosave, by
 * [flushDrafts] and before closing. Sending claims a QUEUED entry as SENDING, prepares it through
 * [drafts] when needed, submits it and records the outcome; a SENT entry stays until its sent copy
 * is stored. Every read-modify-write of the stored list runs under [mutex].
 */
public class MailOutbox internal constructor(
    private val storage: SecureTextStorage,
    internal val drafts: AccountMailDraftRepository,
    private val collectSentAddresses: suspend (AccountDraft, MailDraft) -> Unit,
) {
    internal val mutex = Mutex()
    private val staged = LinkedHashMap<String, MailDraft>()
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var autosaveStarted = false
    private val sendingHere = HashSet<String>()

    internal suspend fun read(): List<OutgoingMail> =
        storage.read(OUTBOX_STORAGE_NAME)?.let(MailOutboxCodec::decode) ?: emptyList()

    internal suspend fun write(items: List<OutgoingMail>) {
        storage.write(OUTBOX_STORAGE_NAME, MailOutboxCodec.encode(items))
        changes.value += 1
    }

    /** Counts writes of the stored list, so open outbox views reload. */
    val changes = MutableStateFlow(0L)

    /** Starts the periodic flush of staged drafts; a second call does nothing. */
    fun startAutosave() {
        synchronized(staged) {
            if (autosaveStarted) return
            autosaveStarted = true
        }
        background.launch {
            // A send that was running when the program ended may or may not have left, so it is
            // left for review instead of being sent again.
            try {
                mutex.withLock {
                    val items = read()
                    val interrupted = items.filter { it.state == OutgoingMailState.SENDING && synchronized(sendingHere) { it.draft.id !in sendingHere } }
                    if (interrupted.isNotEmpty()) {
                        write(items.map { if (it in interrupted) it.copy(state = OutgoingMailState.REVIEW) else it })
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // An unreadable outbox is reported by the callers that list it.
            }
            while (true) {
                delay(AUTOSAVE_INTERVAL_MILLIS)
                try {
                    flushDrafts()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Staged drafts stay in memory and are written on the next attempt.
                }
            }
        }
    }

    /** Keeps the current state of an edited draft for the next flush. */
    fun stage(draft: MailDraft) {
        synchronized(staged) { staged[draft.id] = draft }
    }

    /**
     * Writes every staged draft as a DRAFT entry. An entry that has left the DRAFT state (queued,
     * sent, ...) is not overwritten by an older editor copy.
     */
    suspend fun flushDrafts() {
        val pending = synchronized(staged) { staged.toMap() }
        if (pending.isEmpty()) return
        mutex.withLock {
            val items = read()
            val known = items.mapTo(HashSet()) { it.draft.id }
            val updated = items.map { item ->
                val draft = pending[item.draft.id]
                if (draft != null && item.state == OutgoingMailState.DRAFT) OutgoingMail(draft, OutgoingMailState.DRAFT) else item
            } + pending.values.filter { it.id !in known }.map { OutgoingMail(it, OutgoingMailState.DRAFT) }
            write(updated)
        }
        // A draft staged again while writing stays for the next flush.
        synchronized(staged) {
            pending.forEach { (id, draft) -> if (staged[id] == draft) staged.remove(id) }
        }
    }

    /**
     * Keeps a closed draft as a DRAFT entry and stores it in the account's Drafts folder, so the
     * account's other devices have it; the entry takes the server location (the copy that
     * [onMailAccepted] removes after sending). A failed store leaves the local entry.
     */
    fun storeDraftInBackground(account: AccountDraft, draft: MailDraft) {
        stage(draft)
        background.launch {
            try {
                flushDrafts()
                val saved = drafts.save(account, draft)
                mutex.withLock {
                    write(read().map { if (it.draft.id == draft.id) it.copy(draft = it.draft.withRemoteLocation(saved, draft)) else it })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The draft stays in the outbox and can be sent or edited from there.
            }
        }
    }

    /** Saves the staged drafts before a window closes; false keeps the window open. */
    suspend fun prepareToClose(): Boolean =
        try {
            flushDrafts()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }

    /** The entries of one account, without the bare receipts of calendar replies sent earlier. */
    suspend fun list(accountKey: String): List<OutgoingMail> = mutex.withLock {
        read().filter { it.draft.accountKey.equals(accountKey, ignoreCase = true) && !it.isCalendarReplyReceiptOnly() }
    }

    /** Queues already prepared (encoded) mails; an entry with the same id is replaced. */
    suspend fun enqueuePrepared(drafts: List<MailDraft>) {
        drafts.forEach { require(it.accountKey.isNotBlank() && it.encodedMime.isNotBlank()) }
        val ids = drafts.mapTo(HashSet()) { it.id }
        mutex.withLock {
            write(read().filterNot { it.draft.id in ids } + drafts.map { OutgoingMail(it, OutgoingMailState.QUEUED, true) })
        }
    }

    /**
     * Queues a prepared calendar reply unless an entry with its id exists already, so a repeated
     * answer never sends the reply twice. [retainReceipt] keeps a receipt once it is sent.
     */
    suspend fun enqueuePreparedCalendarReplyOnce(message: MailDraft, retainReceipt: Boolean = false) {
        require(message.accountKey.isNotBlank() && message.encodedMime.isNotBlank())
        mutex.withLock {
            val items = read()
            if (items.none { it.draft.id == message.id }) {
                write(items + OutgoingMail(message, OutgoingMailState.QUEUED, true, retainReceipt))
            }
        }
    }

    /** The stored calendar reply of [operationId] for the account, receipts included. */
    suspend fun preparedCalendarReply(accountKey: String, operationId: String): OutgoingMail? = mutex.withLock {
        read().firstOrNull {
            it.draft.id == calendarReplyMailId(operationId) && it.draft.accountKey.equals(accountKey, ignoreCase = true)
        }
    }

    /** Drops the kept receipt of a calendar reply; a reply not yet sent no longer keeps one. */
    suspend fun releaseCalendarReplyReceipt(accountKey: String, operationId: String) {
        mutex.withLock {
            val items = read()
            write(items.mapNotNull { item ->
                if (item.draft.id != calendarReplyMailId(operationId) ||
                    !item.draft.accountKey.equals(accountKey, ignoreCase = true)
                ) {
                    item
                } else if (item.isCalendarReplyReceiptOnly()) {
                    null
                } else {
                    item.copy(retainCalendarReplyReceipt = false)
                }
            })
        }
    }

    /** Builds the draft under the outbox lock and queues it for preparation; returns its id. */
    suspend fun enqueueCurrentDraft(build: () -> MailDraft): String {
        val id = mutex.withLock {
            val draft = build()
            require(draft.accountKey.isNotBlank())
            val items = read()
            check(items.none { it.draft.id == draft.id && it.state == OutgoingMailState.SENDING })
            write(items.filterNot { it.draft.id == draft.id } + OutgoingMail(draft, OutgoingMailState.QUEUED))
            draft.id
        }
        synchronized(staged) { staged.remove(id) }
        return id
    }

    /**
     * Keeps the cancellation draft as a DRAFT entry, prepares it, lets [cancelEvent] cancel the
     * event and only then queues the mail; a failed cancellation leaves the draft recoverable.
     */
    suspend fun enqueueCalendarCancellation(
        draft: MailDraft,
        account: AccountDraft,
        cancelEvent: suspend () -> Unit,
    ) {
        synchronized(staged) { staged.remove(draft.id) }
        mutex.withLock {
            val items = read()
            check(items.none { it.draft.id == draft.id && it.state != OutgoingMailState.DRAFT })
            write(items.filterNot { it.draft.id == draft.id } + OutgoingMail(draft, OutgoingMailState.DRAFT))
        }
        val encoded = drafts.prepare(account, draft)
        coroutineScope { CalendarCancellationEnqueue(cancelEvent, this@MailOutbox, draft, encoded)(this) }
    }

    /** Sends the entry without waiting; failures are kept in the entry's state. */
    fun sendInBackground(id: String, account: AccountDraft, sender: AccountMessageSender) {
        background.launch {
            try {
                send(id, account, sender)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The entry keeps the state recorded so far and can be retried from the outbox.
            }
        }
    }

    /**
     * Claims a QUEUED entry as SENDING, prepares it when needed, submits it and records the
     * outcome. After a successful submission the sent copy is stored; if that fails the entry
     * stays SENT with its copy pending.
     */
    suspend fun send(id: String, account: AccountDraft, sender: AccountMessageSender) {
        val claimed = mutex.withLock {
            val items = read()
            val item = items.firstOrNull {
                it.draft.id == id && it.draft.accountKey.equals(account.accountKey(), ignoreCase = true)
            } ?: return
            if (item.state != OutgoingMailState.QUEUED) return
            val sending = item.copy(state = OutgoingMailState.SENDING)
            write(items.map { if (it.draft.id == id) sending else it })
            synchronized(sendingHere) { sendingHere += id }
            sending
        }
        try {
            submitClaimed(id, account, sender, claimed)
        } finally {
            synchronized(sendingHere) { sendingHere -= id }
        }
    }

    private suspend fun submitClaimed(id: String, account: AccountDraft, sender: AccountMessageSender, claimed: OutgoingMail) {
        val ready = if (claimed.prepared) {
            claimed
        } else {
            val encoded = try {
                drafts.prepare(account, claimed.draft)
            } catch (_: MailDraftRejectedException) {
                finish(id, OutgoingMailState.INVALID)
                return
            } catch (_: MailDraftUnavailableException) {
                finish(id, OutgoingMailState.DRAFT_MISSING)
                return
            } catch (error: Throwable) {
                // Preparation sent nothing, so the mail simply stays queued.
                finish(id, OutgoingMailState.QUEUED)
                throw error
            }
            val prepared = claimed.copy(draft = claimed.draft.copy(encodedMime = encoded), prepared = true)
            mutex.withLock { write(read().map { if (it.draft.id == id) prepared else it }) }
            prepared
        }
        if (sendOutgoingState(sender, account, ready, this, id) == OutgoingMailState.SENT) {
            try {
                completeSentCopy(id, account)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The mail has left; the entry stays SENT until its copy can be stored.
            }
        }
    }

    /** Records the final [state] of entry [id]. */
    internal suspend fun finish(id: String, state: OutgoingMailState) {
        mutex.withLock {
            write(read().map { if (it.draft.id == id) it.copy(state = state) else it })
        }
    }

    /** Runs after an ordinary mail was accepted: the Drafts copy goes, the recipients are collected. */
    internal suspend fun onMailAccepted(account: AccountDraft, draft: MailDraft) {
        try {
            if (draft.remoteUid.isNotBlank()) drafts.remove(account, draft)
        } finally {
            collectSentAddresses(account, draft)
        }
    }

    /**
     * Stores the copy of a SENT entry in the Sent folder and then drops the entry, or keeps only
     * its receipt when the calendar reply asks for one.
     */
    suspend fun completeSentCopy(id: String, account: AccountDraft) {
        val item = mutex.withLock {
            read().firstOrNull {
                it.draft.id == id && it.draft.accountKey.equals(account.accountKey(), ignoreCase = true)
            }
        } ?: return
        if (!item.canStoreSentCopy) return
        drafts.appendSent(account, item.draft.encodedMime)
        mutex.withLock {
            write(read().mapNotNull {
                when {
                    it.draft.id != id || !it.canStoreSentCopy -> it
                    it.retainCalendarReplyReceipt -> it.calendarReplyReceipt()
                    else -> null
                }
            })
        }
    }

    /** Queues an entry under review again after the user confirmed it did not leave. */
    suspend fun retryAfterReview(id: String, accountKey: String) {
        change(id, accountKey) {
            check(it.state == OutgoingMailState.REVIEW)
            it.copy(state = OutgoingMailState.QUEUED)
        }
    }

    /** Records an entry under review as sent after the user confirmed it left. */
    suspend fun confirmSentAfterReview(id: String, accountKey: String) {
        change(id, accountKey) {
            check(it.state == OutgoingMailState.REVIEW)
            it.copy(state = OutgoingMailState.SENT)
        }
    }

    /** Takes a queued (or an unprepared invalid) mail back to the drafts before it is edited. */
    suspend fun editQueued(id: String, accountKey: String) {
        change(id, accountKey) {
            check(it.state == OutgoingMailState.QUEUED || (it.state == OutgoingMailState.INVALID && !it.prepared))
            it.copy(state = OutgoingMailState.DRAFT, prepared = false)
        }
    }

    /**
     * The Drafts copy of a DRAFT_MISSING entry is gone: the draft is rebuilt from the fields kept
     * here, without its remote location, and becomes a DRAFT again.
     */
    suspend fun recoverMissingDraftForEditing(id: String, accountKey: String): MailDraft {
        var recovered: MailDraft? = null
        change(id, accountKey) {
            check(it.state == OutgoingMailState.DRAFT_MISSING)
            val draft = it.draft.copy(remoteMailboxId = "", remoteUid = "", remoteUidValidity = 0L)
            recovered = draft
            OutgoingMail(draft, OutgoingMailState.DRAFT)
        }
        return checkNotNull(recovered)
    }

    /** The locally kept DRAFT of [id], or null when the outbox holds none. */
    suspend fun recoverDraft(accountKey: String, id: String): MailDraft? {
        flushDrafts()
        return mutex.withLock {
            read().firstOrNull {
                it.draft.id == id && it.state == OutgoingMailState.DRAFT &&
                    it.draft.accountKey.equals(accountKey, ignoreCase = true)
            }?.draft
        }
    }

    /** Removes the local entry only; a mail being sent cannot be removed. */
    suspend fun remove(id: String, accountKey: String) {
        synchronized(staged) { staged.remove(id) }
        mutex.withLock {
            val items = read()
            val item = items.firstOrNull {
                it.draft.id == id && it.draft.accountKey.equals(accountKey, ignoreCase = true)
            } ?: return
            check(item.state != OutgoingMailState.SENDING)
            write(items - item)
        }
    }

    /** Drops every entry and staged draft of a removed account. */
    suspend fun removeAccount(accountKey: String) {
        synchronized(staged) { staged.values.removeAll { it.accountKey.equals(accountKey, ignoreCase = true) } }
        mutex.withLock {
            write(read().filterNot { it.draft.accountKey.equals(accountKey, ignoreCase = true) })
        }
    }

    private suspend fun change(id: String, accountKey: String, transform: (OutgoingMail) -> OutgoingMail) {
        mutex.withLock {
            val items = read()
            val item = checkNotNull(items.firstOrNull {
                it.draft.id == id && it.draft.accountKey.equals(accountKey, ignoreCase = true)
            })
            val updated = transform(item)
            write(items.map { if (it === item) updated else it })
        }
    }
}

private val defaultMailOutboxInstance: MailOutbox by lazy {
    MailOutbox(
        platformSecureTextStorage(),
        defaultMailDraftRepository(),
        ::collectSentMailAddresses,
    ).also {
        // Autosave starts once, when the shared instance is first created.
        it.startAutosave()
    }
}

public suspend fun MailOutbox.sendPreparedCalendarMail(
    drafts: List<MailDraft>,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery {
    // With no drafts nothing is enqueued or sent and an empty delivery is returned.
    if (drafts.isEmpty()) return CalendarMailDelivery()
    enqueuePrepared(drafts)
    drafts.forEach { draft -> send(draft.id, account, sender) }
    // Only the drafts passed in are summarised; other mails of the same account are ignored.
    // Several flags can be true at once when drafts end in different states.
    val ids = drafts.mapTo(HashSet()) { draft -> draft.id }
    val states = list(accountKey(account))
        .filter { mail -> mail.draft.id in ids }
        .map { it.state }
    return CalendarMailDelivery(
        states.any {
            it == OutgoingMailState.QUEUED || it == OutgoingMailState.SENDING
        },
        OutgoingMailState.SENT in states,
        states.any {
            it == OutgoingMailState.REVIEW || it == OutgoingMailState.DRAFT
        },
        OutgoingMailState.INVALID in states,
    )
}

public fun calendarReplyMailId(operationId: String): String {
    return "calendar-reply:$operationId"
}

public suspend fun MailOutbox.calendarReplyDelivery(
    account: AccountDraft,
    operationId: String,
): CalendarMailDelivery? {
    val entry = list(accountKey(account)).singleOrNull { mail ->
        mail.draft.id == calendarReplyMailId(operationId)
    } ?: return null
    return CalendarMailDelivery(
        entry.state == OutgoingMailState.QUEUED ||
            entry.state == OutgoingMailState.SENDING,
        entry.state == OutgoingMailState.SENT,
        entry.state == OutgoingMailState.REVIEW ||
            entry.state == OutgoingMailState.DRAFT,
        entry.state == OutgoingMailState.INVALID,
    )
}

public suspend fun MailOutbox.resumePreparedCalendarReply(
    operationId: String,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery {
    val mailId = calendarReplyMailId(operationId)
    try {
        val entry = calendarReplyDelivery(account, operationId) ?: return CalendarMailDelivery()
        // A pending sent copy means the reply was already delivered, so only the copy is completed
        // and the mail is never sent a second time.
        if (!entry.sentCopyPending) {
            send(mailId, account, sender)
        } else {
            try {
                completeSentCopy(mailId, account)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The reply itself is already sent; a failing sent copy is not reported here.
            }
        }
        return calendarReplyDelivery(account, operationId) ?: CalendarMailDelivery()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any other failure after the outbox lookup is reported as an unknown submission, because
        // the reply may or may not have left; cancellation is rethrown unchanged so coroutine
        // cancellation still propagates.
        throw CalendarReplySubmissionUnknown(error)
    }
}

public suspend fun MailOutbox.sendPreparedCalendarReply(
    draft: MailDraft,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery {
    // The draft must belong to the given account, otherwise the later lookup by account key would
    // not find the entry.
    require(draft.accountKey == accountKey(account))
    enqueuePreparedCalendarReplyOnce(draft)
    // The operation id is recovered by stripping the prefix that calendarReplyMailId adds, so
    // "calendar-reply:42" maps back to "42".
    val operationId = draft.id.removePrefix("calendar-reply:")
    return resumePreparedCalendarReply(operationId, account, sender)
}

public fun AccountDraft.validateMailDraftAlias(draft: MailDraft) {
    // A blank alias means the account's own address; other aliases are matched without regard to
    // case.
    if (
        draft.fromAlias.isNotBlank() &&
        !emailAddress.equals(draft.fromAlias, ignoreCase = true) &&
        mailAliases.none { it.address.equals(draft.fromAlias, ignoreCase = true) }
    ) {
        throw MailDraftRejectedException(
            IllegalArgumentException("Die Absenderadresse ist in diesem Konto nicht als Alias eingerichtet."),
        )
    }
}

public fun defaultMailOutbox(): MailOutbox = defaultMailOutboxInstance
