/*
 * Connects the domain mail reader to the IMAP protocol classes. Each suspend method switches to
 * Dispatchers.IO, turns the account into protocol settings, calls ImapAccountSearch or a new
 * ImapMailboxReader, and maps the protocol results back to domain types. Nothing is stored between
 * calls: any cached snapshot arrives as an argument, and only its non-blank previews for the
 * folder being read are passed down. loadInbox refreshes only the inbox and keeps the cached
 * folder list when it can; otherwise it falls back to load, which logs start, success and error
 * diagnostics around the IMAP call.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapAccountSearch
import de.teltedex.caldavmail.protocol.ImapMailboxReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountMailboxReader : AccountMailboxReader {
    override suspend fun searchAccount(
        account: AccountDraft,
        query: String,
        cursor: AccountMailSearchCursor?,
    ): AccountMailSearchPage = withContext(Dispatchers.IO) {
        // Each search page holds 50 hits. The returned next cursor is wrapped with the account key
        // so a later call can resume the search.
        val page = ImapAccountSearch().search(
            account.toProtocolSettings(),
            query,
            cursor.protocolCursor(account),
            50,
        )
        AccountMailSearchPage(
            hits = page.hits().map { hit ->
                AccountMailSearchHit(
                    accountKey = account.accountKey(),
                    mailbox = hit.mailbox().toDomainMailbox(),
                    uidValidity = hit.uidValidity(),
                    message = hit.message().toDomainSummary(),
                )
            },
            next = page.next()?.let { JvmAccountMailSearchCursor(account.accountKey(), it) },
            failedFolders = page.failedFolders(),
        )
    }

    override suspend fun loadByUid(
        account: AccountDraft,
        mailboxId: String,
        uid: Long,
        uidValidity: Long,
    ): MailMessageSummary? = withContext(Dispatchers.IO) {
        // A null result from the protocol reader passes through unchanged as null.
        ImapMailboxReader(true)
            .loadByUid(
                account.toProtocolSettings(),
                mailboxId,
                uid,
                uidValidity,
            )
            ?.toDomainSummary()
    }

    override suspend fun loadOlder(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
        beforeUid: Long,
        limit: Int,
        sent: Boolean,
    ): OlderMailboxPage = withContext(Dispatchers.IO) {
        // The page's uidValidity and reachedStart are copied as they are; only the messages are
        // converted.
        ImapMailboxReader(true).loadOlder(
            account.toProtocolSettings(),
            mailboxId,
            uidValidity,
            beforeUid,
            limit,
            sent,
        ).let { page ->
            OlderMailboxPage(
                uidValidity = page.uidValidity(),
                messages = page.messages().map { it.toDomainSummary() },
                reachedStart = page.reachedStart(),
            )
        }
    }

    override suspend fun listFolders(account: AccountDraft): List<Mailbox> = withContext(Dispatchers.IO) {
        ImapMailboxReader().listFolders(account.toProtocolSettings()).map { it.toDomainMailbox() }
    }

    override suspend fun loadInbox(
        account: AccountDraft,
        messageLimit: Int,
        cached: MailboxSnapshot?,
    ): MailboxSnapshot = withContext(Dispatchers.IO) {
        // The fast path needs a cached snapshot with an INBOX-role mailbox whose id matches the
        // account's inbox folder path; any other case does a full load.
        val selectedInbox = cached?.mailboxes?.firstOrNull { it.role == MailboxRole.INBOX }
        if (cached != null && selectedInbox != null && sameImapFolderPath(selectedInbox.id, account.inboxFolderId())) {
            // Only cached messages from that inbox with a non-blank preview are passed, as a map
            // from message id to preview.
            val fresh = ImapMailboxReader(true)
                .loadInbox(
                    account.toProtocolSettings(),
                    messageLimit,
                    ImapMailboxReader.CachedPreviews(
                        selectedInbox.id,
                        cached.uidValidity,
                        cached.messages
                            .filter { it.preview.isNotBlank() && sameImapFolderPath(it.mailboxId, selectedInbox.id) }
                            .associate { it.id to it.preview },
                    ),
                )
                .toDomainSnapshot()
            // Keep the cached folder list, replacing its inbox entry with the freshly loaded one.
            val folder = fresh.mailboxes.single()
            val previous = cached.mailboxes.firstOrNull { it.role == MailboxRole.INBOX }
            // The cached display name and delimiter take precedence, and the fresh values fill in
            // only where the cached inbox has none.
            val inbox = folder.copy(
                displayName = previous?.displayName ?: folder.displayName,
                hierarchyDelimiter = previous?.hierarchyDelimiter ?: folder.hierarchyDelimiter,
            )
            val folders = cached.mailboxes.map { if (it.role == MailboxRole.INBOX) inbox else it }
            // If no folder in the list has the inbox's id, the inbox is put first; otherwise the
            // list keeps its cached order.
            fresh.copy(
                mailboxes = if (folders.none { it.id == inbox.id }) listOf(inbox) + folders else folders,
            )
        } else {
            // Without a matching cached inbox, the full load still receives the cached snapshot,
            // so its previews can be reused.
            load(account, messageLimit, cached = cached)
        }
    }

    override suspend fun load(
        account: AccountDraft,
        messageLimit: Int,
        mailboxId: String?,
        cached: MailboxSnapshot?,
    ): MailboxSnapshot = withContext(Dispatchers.IO) {
        // When no folder is given, the account's inbox folder is used, and cached previews are
        // filtered to that folder.
        val resolvedFolderId = mailboxId ?: account.inboxFolderId()
        val cachedPreviews = cached
            ?.messages
            ?.filter { it.preview.isNotBlank() && sameImapFolderPath(it.mailboxId, resolvedFolderId) }
            ?.associate { it.id to it.preview }
            .orEmpty()
        val diagnostics = defaultDiagnosticService()
        val operation = "mailbox.load"
        // For example, a limit of 50 with three reusable previews and no folder gives "limit=50
        // cached=3 explicitFolder=false".
        val detail = "limit=$messageLimit cached=${cachedPreviews.size} explicitFolder=${mailboxId != null}"
        diagnostics.info("$operation.start", detail, true)
        val snapshot = try {
            ImapMailboxReader(true).load(
                account.toProtocolSettings(),
                messageLimit,
                mailboxId,
                cached?.let {
                    // CachedPreviews is built whenever a snapshot exists, even if no preview
                    // survived the filter.
                    ImapMailboxReader.CachedPreviews(
                        resolvedFolderId,
                        it.uidValidity,
                        cachedPreviews,
                    )
                },
            ).also {
                diagnostics.info("$operation.success", detail, true)
            }
        } catch (error: Throwable) {
            // The error is logged and then rethrown, so callers still see the failure.
            diagnostics.error(operation, error, detail)
            throw error
        }
        // The conversion runs after the try block, so a failure here is not logged as a
        // mailbox.load error.
        snapshot.toDomainSnapshot()
    }
}
