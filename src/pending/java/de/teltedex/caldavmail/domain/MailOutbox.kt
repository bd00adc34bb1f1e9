package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

public const val LOCAL_OUTBOX_ID: String = "morga-local-outbox"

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
