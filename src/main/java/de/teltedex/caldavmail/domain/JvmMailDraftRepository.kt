/*
 * Adapts the account's draft operations to ImapDraftService, running each call on Dispatchers.IO
 * so the blocking protocol work stays off the caller's thread. Each method converts the account
 * with toProtocolSettings and any draft with toProtocolDraft. A fresh ImapDraftService is built
 * per call, so calls share no state. Server results are mapped into MailDraft, with the account
 * key taken from the local account. Protocol exceptions from save and prepare are rethrown as
 * domain exceptions.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapDraftService
import de.teltedex.caldavmail.protocol.MailPreparationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmMailDraftRepository : AccountMailDraftRepository {
    override suspend fun loadAsNew(
        account: AccountDraft,
        mailboxId: String,
        uid: String,
        uidValidity: Long,
    ): MailDraft =
        withContext(Dispatchers.IO) {
            // Only the core fields are copied here. inReplyTo, references, remoteUidValidity and
            // fromAlias stay at MailDraft's constructor defaults, unlike in load below.
            ImapDraftService()
                .loadAsNew(
                    account.toProtocolSettings(),
                    mailboxId,
                    uid,
                    uidValidity,
                ).let { draft ->
                    MailDraft(
                        id = draft.id,
                        accountKey = accountKey(account),
                        to = draft.to,
                        cc = draft.cc,
                        bcc = draft.bcc,
                        subject = draft.subject,
                        body = draft.body,
                        remoteMailboxId = draft.mailboxId,
                        remoteUid = draft.uid,
                        encodedMime = draft.encodedMime,
                        bodyHtml = draft.bodyHtml,
                    )
                }
        }

    override suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        uid: String,
        uidValidity: Long,
    ): MailDraft =
        withContext(Dispatchers.IO) {
            // Also carries the threading headers, uidValidity and sender alias from the server
            // copy, which loadAsNew leaves out.
            ImapDraftService()
                .load(
                    account.toProtocolSettings(),
                    mailboxId,
                    uid,
                    uidValidity,
                ).let { draft ->
                    MailDraft(
                        id = draft.id,
                        accountKey = accountKey(account),
                        to = draft.to,
                        cc = draft.cc,
                        bcc = draft.bcc,
                        subject = draft.subject,
                        body = draft.body,
                        remoteMailboxId = draft.mailboxId,
                        remoteUid = draft.uid,
                        encodedMime = draft.encodedMime,
                        bodyHtml = draft.bodyHtml,
                        inReplyTo = draft.inReplyTo,
                        references = draft.references,
                        remoteUidValidity = draft.uidValidity,
                        fromAlias = draft.fromAlias,
                    )
                }
        }

    override suspend fun save(
        account: AccountDraft,
        draft: MailDraft,
    ): MailDraft =
        withContext(Dispatchers.IO) {
            // The alias check runs before the try, so whatever it throws reaches the caller
            // untranslated; prepare runs the same check inside its try.
            account.validateMailDraftAlias(draft)
            try {
                // The result keeps every field of the caller's draft and replaces only the remote
                // mailbox, uid, uidValidity and encoded MIME with what the service returns.
                ImapDraftService()
                    .save(
                        account.toProtocolSettings(),
                        draft.toProtocolDraft(),
                    )
            } catch (error: ImapDraftService.DraftConflictException) {
                // Only a conflict is translated; any other failure from the service passes through
                // unchanged.
                throw MailDraftConflictException(error)
            }.let { saved ->
                draft.copy(
                    remoteMailboxId = saved.mailboxId,
                    remoteUid = saved.uid,
                    remoteUidValidity = saved.uidValidity,
                    encodedMime = saved.encodedMime,
                )
            }
        }

    override suspend fun prepare(
        account: AccountDraft,
        draft: MailDraft,
    ): String =
        withContext(Dispatchers.IO) {
            try {
                // Because this check is inside the try, a MailPreparationException it throws
                // becomes MailDraftRejectedException, the same as one from the service.
                account.validateMailDraftAlias(draft)
                ImapDraftService().prepare(
                    account.toProtocolSettings(),
                    draft.toProtocolDraft(),
                )
            } catch (error: ImapDraftService.DraftUnavailableException) {
                // An unavailable draft and a refused preparation map to two distinct domain
                // exceptions.
                throw MailDraftUnavailableException(error)
            } catch (error: MailPreparationException) {
                throw MailDraftRejectedException(error)
            }
        }

    override suspend fun remove(
        account: AccountDraft,
        draft: MailDraft,
    ) {
        // Nothing is returned and no exception is translated, so service failures reach the caller
        // as they are.
        withContext(Dispatchers.IO) {
            ImapDraftService().remove(
                account.toProtocolSettings(),
                draft.toProtocolDraft(),
            )
        }
    }

    override suspend fun discard(
        account: AccountDraft,
        draft: MailDraft,
    ) {
        // Same shape as remove: a plain delegation with no result mapping.
        withContext(Dispatchers.IO) {
            ImapDraftService().discard(
                account.toProtocolSettings(),
                draft.toProtocolDraft(),
            )
        }
    }

    override suspend fun appendSent(
        account: AccountDraft,
        encodedMime: String,
    ) {
        withContext(Dispatchers.IO) {
            // The MIME text goes through as given, with no draft conversion or alias check.
            ImapDraftService().appendSent(
                account.toProtocolSettings(),
                encodedMime,
            )
        }
    }
}
