package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import androidx.compose.ui.input.nestedscroll.nestedScroll
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailSearchHit
import de.teltedex.caldavmail.domain.AttachmentSummary
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.mailboxPathLabel
import de.teltedex.caldavmail.domain.resolveAccountMailSearchHit
import de.teltedex.caldavmail.domain.scheduleMailBackgroundSync
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailRefreshRequests
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OutgoingMail
import de.teltedex.caldavmail.domain.OutgoingMailState
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.defaultMailboxReader
import de.teltedex.caldavmail.domain.defaultMessageActionExecutor
import de.teltedex.caldavmail.domain.defaultMessageContentReader
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.sameImapFolderPath
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.appendOlderPage
import de.teltedex.caldavmail.domain.oldestUidIn
import de.teltedex.caldavmail.domain.scheduledSyncDelayMillis
import de.teltedex.caldavmail.domain.withLoadedHistory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * The MAIL section: toolbar, folder tree, message list and reader of the active mail account,
 * the compose window, the outbox, folder and account-search dialogs and the undo bar. Without a
 * mail account the account form is shown instead.
 */
@Composable
internal fun MailWorkspace(mailList: DesktopMailListSettings, composeTo: MutableState<String?> = remember { mutableStateOf(null) }, onOpenSettings: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val accountStore = remember { defaultAccountStore() }
    var accountsRevision by remember { mutableStateOf(0) }
    var account by remember { mutableStateOf<AccountDraft?>(null) }
    var accountsLoaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var backgroundSetup by remember { mutableStateOf(false) }
    LaunchedEffect(accountsRevision) {
        try {
            val previous = account
            account = accountStore.load()?.takeIf { it.supportsMail() }
            // Only a save from the form asks for the background setup, not every start.
            val saved = account
            // `previous` is the account held before this load. It is compared with the one just
            // saved to decide whether the background setup is asked for.
            if (accountsRevision > 0 && saved != null && mailBackgroundSetupNeeded(previous, saved)) backgroundSetup = true
            scheduleMailBackgroundSync(accountStore.list())
        } catch (cause: CancellationException) {
            // Cancellation is passed on, so that a new revision or leaving the screen ends the
            // load. Only real failures become the shown error.
            throw cause
        } catch (cause: Exception) {
            error = cause.safeUiError()
        }
        // Set after a failed load as well, so the screen always leaves its empty state once the
        // first load has ended.
        accountsLoaded = true
    }
    val active = account
    if (backgroundSetup) MailBackgroundSetupPrompt(onDismiss = { backgroundSetup = false })
    // Nothing is drawn until the first account load ends. The account form therefore never flashes
    // up before a stored account appears.
    if (!accountsLoaded) return
    if (active == null) {
        MailAccountForm(
            modifier = Modifier.fillMaxSize(),
            onSaved = { accountsRevision++ },
        )
        return
    }
    // A new undo state for each account. It resolves only the active account's key, so an offer
    // for any other account finds no account.
    val undo = remember(active) { MailUndoState(scope, findAccount = { key -> active.takeIf { accountKey(it) == key } }) }
    CompositionLocalProvider(LocalMailUndo provides undo, LocalMailListOptions provides remember { MailListOptions() }) {
        Box(Modifier.fillMaxSize()) {
            MailAccountWorkspace(active, mailList, undo, error, composeTo, onAccountChanged = { accountsRevision++ }, onOpenSettings = onOpenSettings)
            MailUndoHost(undo, Modifier.align(Alignment.BottomCenter).padding(16.dp))
            MailWindowsHost()
        }
    }
}

@Composable
private fun MailAccountWorkspace(
    account: AccountDraft,
    mailList: DesktopMailListSettings,
    undo: MailUndoState,
    startError: String?,
    composeTo: MutableState<String?>,
    onAccountChanged: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reader = remember { defaultMailboxReader() }
    val contentReader = remember { defaultMessageContentReader() }
    val offlineCache = remember { defaultOfflineCache() }
    val folderStates = remember(account) { AccountInboxStates() }
    val folderSync = remember(account) { mutableStateOf(0) }
    val executor = remember { defaultMessageActionExecutor() }
    val options = LocalMailListOptions.current
    // Each account starts in its own inbox.
    var folderId by remember(account) { mutableStateOf(account.inboxFolderId()) }
    var snapshot by folderStates.mailboxSnapshot
    var refreshRevision by remember { mutableStateOf(0) }
    var refreshing by folderStates.mailboxRefreshing
    val errorState = remember { mutableStateOf(startError) }
    var error by errorState
    var selected by remember(account) { mutableStateOf<MailMessageSummary?>(null) }
    // An account-search hit in another folder opens once that folder's snapshot is loaded.
    var pendingHit by remember(account) { mutableStateOf<AccountMailSearchHit?>(null) }
    val contentState = remember { mutableStateOf<LoadedMessageContent?>(null) }
    var content by contentState
    val composeState = remember { mutableStateOf<MailDraft?>(null) }
    var compose by composeState
    var outboxOpen by remember { mutableStateOf(false) }
    val folderCommandState = remember { mutableStateOf<FolderUiCommand?>(null) }
    var folderCommand by folderCommandState
    var moveTarget by remember { mutableStateOf<MailMessageSummary?>(null) }
    var unreadOnly by remember { mutableStateOf(false) }
    val searchOpenState = remember { mutableStateOf(false) }
    var searchOpen by searchOpenState
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val searchFocused = remember { mutableStateOf(false) }
    val filterInputFocused = remember { mutableStateOf(false) }
    // The keyboard's selection: the open message, cleared by Escape.
    val selectedMailIds = remember(account) { mutableStateOf(emptySet<String>()) }
    val selectionAnchor = remember(account) { mutableStateOf<String?>(null) }
    val drag = remember(account) { MailDragState() }
    var minAttachmentBytes by remember { mutableStateOf(0L) }
    var accountSearchOpen by remember { mutableStateOf(false) }
    var contactAddress by remember { mutableStateOf<ReaderMailbox?>(null) }
    // An address handed over from the contacts opens a new mail to it.
    LaunchedEffect(composeTo.value) { composeTo.value?.let { address -> compose = MailDraft(accountKey = accountKey(account), to = address); composeTo.value = null } }

    // A folder change that leaves the open folder where it is asks for a sync of it.
    LaunchedEffect(folderSync.value) { if (folderSync.value > 0) refreshRevision++ }
    // Older mail: pushing past the list's end loads the page before the oldest loaded message;
    // a refresh keeps the loaded history (withLoadedHistory), another folder starts without it.
    LaunchedEffect(account, folderId) {
        // A page still loading for the previous folder is cancelled, and the paging flags start
        // over for the new folder.
        folderStates.olderPageJob.value?.cancel()
        folderStates.olderLoading.value = false
        folderStates.olderError.value = null
        folderStates.historyLoaded.value = false
        folderStates.olderReachedStart.value = false
    }
    fun loadOlder() {
        val current = snapshot ?: return
        val folder = folderId
        val before = current.oldestUidIn(folder) ?: return
        if (folderStates.olderLoading.value || folderStates.olderReachedStart.value) return
        folderStates.olderLoading.value = true
        folderStates.olderError.value = null
        folderStates.olderPageJob.value = scope.launch {
            try {
                val sent = current.mailboxes.firstOrNull { sameImapFolderPath(it.id, folder) }?.role == MailboxRole.SENT
                // One page holds up to 50 messages older than UID `before`. The sent flag comes
                // from the open folder's role in the snapshot.
                val page = reader.loadOlder(account, folder, current.uidValidity, before, 50, sent)
                // A changed UIDVALIDITY makes the loaded UIDs stale: the folder loads anew.
                if (page.uidValidity != current.uidValidity) {
                    refreshRevision++
                } else if (sameImapFolderPath(folderId, folder)) {
                    snapshot = snapshot?.appendOlderPage(folder, before, page)
                    folderStates.historyLoaded.value = true
                    folderStates.olderReachedStart.value = page.reachedStart
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                folderStates.olderError.value = cause.safeUiError()
            } finally {
                // Runs on success, failure and cancellation alike, so a cancelled page never
                // leaves the list stuck in loading.
                folderStates.olderLoading.value = false
            }
        }
    }
    // The folder load (loadAndApplyMailbox): the offline copy first, then the server's load, saved as
    // the new copy; an unreachable server leaves the copy on screen. A refresh keeps the paged-in history.
    LaunchedEffect(account, folderId, refreshRevision) {
        val previous = snapshot
        val mailbox = previous?.mailboxes?.firstOrNull { sameImapFolderPath(it.id, folderId) }
            ?: Mailbox(folderId, folderId, 0, if (sameImapFolderPath(folderId, account.inboxFolderId())) MailboxRole.INBOX else MailboxRole.CUSTOM)
        // Writes through this state keep the older pages already paged in. A fresh snapshot is
        // merged with `previous` by withLoadedHistory for the open folder. With no earlier
        // snapshot, it is stored as it comes.
        val shown = object : MutableState<MailboxSnapshot?> by folderStates.mailboxSnapshot {
            override var value: MailboxSnapshot?
                get() = folderStates.mailboxSnapshot.value
                set(fresh) { folderStates.mailboxSnapshot.value = previous?.let { fresh?.withLoadedHistory(it, folderId) } ?: fresh }
        }
        // Each folder load takes the next generation number before it starts. A load started later
        // therefore always carries a higher number than one still running: after loads 4 and 5 are
        // started, 5 is the latest.
        val generation = folderStates.folderLoadGeneration.value + 1
        folderStates.folderLoadGeneration.value = generation
        folderStates.activeAccount.value = account
        folderStates.selectedMailboxId.value = mailbox.id
        // Cleared before the load so that the status copied into `error` below belongs to this
        // load alone.
        folderStates.storageStatus.value = null
        refreshing = true
        loadAndApplyMailbox(
            mailbox, offlineCache, account, { _, _, _ -> }, reader, folderStates.mutationRevisions, folderStates.mutationRevisions[accountKey(account)],
            generation, { scope.launch { refreshCalendarMail(account) } }, {}, shown, folderStates.mailboxFromCache, folderStates.selectedMailboxId,
            folderStates.activeAccount, folderStates.folderLoadGeneration, folderStates.olderPageJob, folderStates.olderLoading, folderStates.olderError,
            folderStates.historyLoaded, folderStates.olderReachedStart, folderStates.storageStatus, folderStates.mailboxRefreshing,
        )
        // Every folder load replaces the shown error. When no storage status is reported, this
        // sets it to null and so clears an older error.
        error = folderStates.storageStatus.value
    }
    // Live refresh: the inbox monitor (IDLE or polling) queues an inbox refresh on every change;
    // the open inbox then takes the new snapshot. A monitor that cannot connect ends quietly,
    // the refresh button still works.
    val refreshRequests = remember(account) { MailRefreshRequests() }
    LaunchedEffect(account) {
        try {
            InboxRefreshObserver(account, refreshRequests)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
        }
    }
    // Timed refresh: every mailSyncIntervalMinutes of the account a full refresh (none when manual),
    // which loads the open folder, whichever it is, with the folder list.
    LaunchedEffect(account) { scheduledSyncDelayMillis(account.mailSyncIntervalMinutes)?.let { PollingRefreshLoop(it, refreshRequests) } }
    LaunchedEffect(account, refreshRequests) {
        while (true) {
            val kind = refreshRequests.next()
            // Requests that arrive before the first snapshot is loaded are dropped, and the loop
            // waits for the next one.
            val cached = snapshot ?: continue
            // Outside the inbox only a FULL request counts, and it reloads the open folder. Other
            // kinds are dropped because they concern the inbox alone.
            if (!sameImapFolderPath(folderId, account.inboxFolderId())) {
                if (kind == MailRefreshKind.FULL) refreshRevision++
                continue
            }
            try {
                // The polled inbox snapshot keeps the loaded history like a folder load does. A
                // failure is shown, but the loop goes on taking requests.
                snapshot = LoadPollingSnapshot(cached, kind, reader, account).withLoadedHistory(cached, folderId)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                error = cause.safeUiError()
            }
        }
    }
    // The account's mail windows use this workspace's list and commands: they close with it.
    DisposableEffect(account) { onDispose { MailWindows.requests.removeAll { it.id.startsWith(accountKey(account) + "/") } } }
    val notifier = remember { defaultMailConnectionIssueNotifier() }
    DisposableEffect(notifier) {
        notifier.setMailWorkspaceSelected(true)
        onDispose { notifier.setMailWorkspaceSelected(false) }
    }
    // An opened message that is already part of the selection keeps that selection. Otherwise the
    // selection becomes that message alone, or empty when the reader closes.
    LaunchedEffect(selected) { if (selected?.id !in selectedMailIds.value) selectedMailIds.value = setOfNotNull(selected?.id) }
    LaunchedEffect(snapshot, pendingHit) {
        val hit = pendingHit ?: return@LaunchedEffect
        val loaded = snapshot ?: return@LaunchedEffect
        // The hit's UIDs are only valid in its own folder under its UIDVALIDITY. Until the open
        // snapshot matches both, the effect waits for the next snapshot.
        if (!sameImapFolderPath(folderId, hit.mailbox.id) || loaded.uidValidity != hit.uidValidity) return@LaunchedEffect
        try {
            // The hit is taken once its message is there: clearing it first would cancel this effect.
            val message = loaded.messages.firstOrNull { it.id == hit.message.id && sameImapFolderPath(it.mailboxId, hit.mailbox.id) }
                ?: resolveAccountMailSearchHit(hit, account, reader)
            pendingHit = null
            selected = message
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.safeUiError()
        }
    }
    // Emptying the selection, as Escape does, also closes the reader.
    LaunchedEffect(selectedMailIds.value) { if (selectedMailIds.value.isEmpty()) selected = null }
    val diagnostics = remember { defaultDiagnosticService() }
    val inboxUnreadCounts = remember(account) { mutableStateMapOf<String, Int>() }
    val readSyncRequests = remember(account) { Channel<String>(Channel.CONFLATED) }
    // The conflated channel keeps only the latest pending request. Several read changes in a row
    // therefore cause one folder refresh, not one each.
    LaunchedEffect(readSyncRequests) { for (key in readSyncRequests) refreshRevision++ }
    // An unread message opened in the reader or in its own window is marked read.
    suspend fun markRead(message: MailMessageSummary) {
        try {
            val uidValidity = snapshot?.uidValidity ?: 0L
            if (!message.isRead) {
                executor.setRead(account, message.mailboxId, message.id, true, uidValidity)
                // The offline copy of the folder takes the read flag too, and the folder syncs again.
                folderStates.activeAccount.value = account
                updateMessageReadStatus(
                    offlineCache, account, message.mailboxId.takeUnless { sameImapFolderPath(it, account.inboxFolderId()) }, message.mailboxId,
                    uidValidity, setOf(message.id), true, accountKey(account), diagnostics, readSyncRequests,
                    folderStates.activeAccount, folderStates.accounts, inboxUnreadCounts,
                )
                snapshot = snapshot?.let { current ->
                    current.copy(
                        mailboxes = current.mailboxes.map {
                            // The folder's unread count never goes below zero: a stale count of 0
                            // stays 0 instead of -1.
                            if (sameImapFolderPath(it.id, message.mailboxId)) it.copy(unreadCount = (it.unreadCount - 1).coerceAtLeast(0)) else it
                        },
                        messages = current.messages.map { if (it.id == message.id && it.mailboxId == message.mailboxId) it.copy(isRead = true) else it },
                    )
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.safeUiError()
        }
    }
    // Keyed by the message, not its list entry: marking it read replaces the entry, and the reader keeps its content.
    LaunchedEffect(account, selected?.mailboxId, selected?.id) {
        val message = selected ?: run { content = null; return@LaunchedEffect }
        // The reader loads the content (loadReadingPaneContent).
        content = null
        markRead(message)
    }

    val folders = snapshot?.mailboxes.orEmpty()
    // The sent folder lists whom each mail went to (the recipients column).
    val sentFolder = sameImapFolderPath(folderId, account.mailboxOverrides[MailboxRole.SENT] ?: folders.firstOrNull { it.role == MailboxRole.SENT }?.id.orEmpty())
    val filtered = snapshot?.messages.orEmpty()
        .filter { sameImapFolderPath(it.mailboxId, folderId) }
        .filter { !unreadOnly || !it.isRead }
        .filter { !options.attachmentsOnly || it.hasAttachments }
        .filter { minAttachmentBytes <= 0L || (it.attachmentBytes ?: 0L) >= minAttachmentBytes }
        .filter { query.isBlank() || it.subject.contains(query, true) || it.senderName.contains(query, true) || it.senderAddress.contains(query, true) }
    // The toolbar's sort orders the list rows; each row finds its message again by its row key.
    val byRowKey = filtered.associateBy { it.mailboxId + "/" + it.id }
    val messages = options.sort.apply(filtered.map { it.listPreview(snapshot?.uidValidity ?: 0L, sentFolder) })
        .mapNotNull { byRowKey[mailListRowKey(it)] }

    // A deleted or moved message leaves the list at once; its undo offer syncs the folder again.
    fun removeLocalMessages(removed: Collection<MailMessageSummary>) {
        fun gone(other: MailMessageSummary) = removed.any { other.id == it.id && sameImapFolderPath(other.mailboxId, it.mailboxId) }
        // The order is the sorted, filtered list as it was shown, including the removed rows. The
        // next message is picked from that order.
        val order = messages.map { it.id }
        val removedIds = removed.mapTo(HashSet()) { it.id }
        snapshot = snapshot?.let { current -> current.copy(messages = current.messages.filterNot(::gone)) }
        val open = selected?.takeIf(::gone)
        // When the open message stays, only the removed ids leave the selection, and the reader
        // keeps its message.
        if (open == null) {
            selectedMailIds.value -= removedIds
            return
        }
        // The next message follows the list's delete direction. When there is none, the selection
        // empties and the reader closes.
        val next = desktopMailIdAfterRemoval(order, order, open.id, removedIds, mailList.deleteDirection)
        val selection = next?.let { desktopMailSelectionAfterRemoval(selectedMailIds.value, removedIds, order.toSet(), it, selectionAnchor.value) }
        selectedMailIds.value = selection?.ids.orEmpty()
        selectionAnchor.value = selection?.anchor
        selected = next?.let { id -> messages.firstOrNull { it.id == id } }
    }
    fun removeLocal(message: MailMessageSummary) = removeLocalMessages(listOf(message))
    val i18n = LocalMorgaI18n.current
    val onUndoAvailable = remember(undo, i18n, executor) { OfferMailUndoFunction(undo, i18n, executor) { refreshRevision++ } }
    val deleteFeedback = remember { mutableStateOf("") }
    val transferFeedback = remember { mutableStateOf<String?>(null) }
    val commandBusy = remember { mutableStateOf(false) }
    // The reader's commands work on the list row of the message.
    fun previewOf(message: MailMessageSummary) = message.listPreview(snapshot?.uidValidity ?: 0L)
    // A message of the drafts folder opens in the compose window; the reader shows it as well.
    val latestFolder = rememberUpdatedState<Any>(folderId)
    // Passed as State, so the running draft load reads the folder and selection current when it
    // finishes, not those at its start.
    val latestSelectedId = rememberUpdatedState(selected?.id)
    // The account's DRAFTS override wins over the folder list's DRAFTS role. Without either, no
    // message counts as a draft.
    val draftsFolder = account.mailboxOverrides[MailboxRole.DRAFTS] ?: folders.firstOrNull { it.role == MailboxRole.DRAFTS }?.id
    fun isDraft(message: MailMessageSummary) = draftsFolder != null && sameImapFolderPath(message.mailboxId, draftsFolder)
    LaunchedEffect(selected) {
        val message = selected ?: return@LaunchedEffect
        if (!isDraft(message)) return@LaunchedEffect
        loadImapDraftForEdit(account, previewOf(message), folderId, { compose = it }, latestFolder, latestSelectedId, composeState, errorState)
    }
    val deleteMessage: (MailMessageSummary) -> Unit = { message ->
        commandBusy.value = true
        deleteFeedback.value = ""
        scope.launch {
            readingPaneDeleteMessage(
                executor, account, previewOf(message), i18n,
                onMessageDeleted = { removeLocal(message) },
                onMailboxMutationSync = { refreshRevision++ },
                onUndoAvailable = onUndoAvailable,
                commandFeedback = deleteFeedback,
                commandBusy = commandBusy,
            )
        }
    }
    // A batch of the selection (moved by drag and drop, deleted by the Delete key); undo takes it back.
    fun runBatch(batch: MailBatchRequest, label: String) {
        // The chosen rows are taken before the batch runs. Only the messages the server reports as
        // succeeded leave the list.
        val chosen = messages.filter { it.id in batch.messageIds }
        commandBusy.value = true
        scope.launch {
            try {
                val result = executor.batch(account, batch)
                removeLocalMessages(chosen.filter { it.id in result.succeeded })
                // Without an undo offer, the label itself is the feedback. A failure reported by
                // the batch then replaces it.
                if (!onUndoAvailable(batch, result, label)) transferFeedback.value = label
                result.lastFailure?.let { transferFeedback.value = it.safeUiError() }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                transferFeedback.value = cause.safeUiError()
            } finally {
                commandBusy.value = false
                // The folder syncs after every batch, whether it succeeded, failed partway or
                // threw.
                refreshRevision++
            }
        }
    }
    fun moveDropped(request: MailContextRequest) {
        val target = request.target ?: return
        runBatch(request.moveBatch() ?: return, i18n.text("mail.moved", mapOf("folder" to mailboxPathLabel(target))))
    }
    // A plain click opens the mail; ctrl adds or drops it from the selection, shift selects the range.
    fun selectMail(message: MailMessageSummary, toggle: Boolean, range: Boolean) {
        val selection = extendDesktopMailSelection(messages.map { it.id }, selectedMailIds.value, selectionAnchor.value, message.id, toggle, range)
        selectedMailIds.value = selection.ids
        selectionAnchor.value = selection.anchor
    }
    // A sent draft of the Drafts folder leaves the list. A mail the outbox refuses (e.g. an invalid
    // address) is said so, and the outbox opens on it; once it is sent or its row removed, that notice goes.
    fun afterSent(draft: MailDraft, status: String) {
        draft.remoteUid.takeIf { it.isNotBlank() }?.let { uid ->
            removeLocalMessages(snapshot?.messages.orEmpty().filter { it.id == uid && sameImapFolderPath(it.mailboxId, draft.remoteMailboxId) })
        }
        undo.report(status)
        // Waits on the outbox's change stream for the entry to leave QUEUED and SENDING. A missing
        // entry maps to null and also ends the wait.
        scope.launch {
            val outbox = defaultMailOutbox()
            val states = outbox.changes.map { outbox.list(accountKey(account)).firstOrNull { it.draft.id == draft.id }?.state }
            val state = states.first { it != OutgoingMailState.QUEUED && it != OutgoingMailState.SENDING }
            // An INVALID or DRAFT result keeps the compose data in the outbox, so the outbox opens
            // on it. The next `first` then waits until the entry leaves those two states or is
            // removed.
            if (state == OutgoingMailState.INVALID || state == OutgoingMailState.DRAFT) {
                error = i18n.text("outbox.invalid_draft")
                outboxOpen = true
                states.first { it != OutgoingMailState.INVALID && it != OutgoingMailState.DRAFT }
            }
            // Only the invalid-draft notice is cleared here. A different error shown in the
            // meantime stays on screen.
            if (error == i18n.text("outbox.invalid_draft")) error = null
        }
    }
    // Handed to the lists as State, so the load-at-end connection is remembered once per list. It
    // still reads the current paging values.
    val paging = rememberUpdatedState(
        MailboxPaging(
            canLoadOlder = !folderStates.olderReachedStart.value && (snapshot?.oldestUidIn(folderId) ?: 0L) > 1L,
            loading = folderStates.olderLoading.value,
            error = folderStates.olderError.value,
            loadOlder = ::loadOlder,
            removeRows = { key, mailbox, uidValidity, uids ->
                if (key == accountKey(account) && uidValidity == snapshot?.uidValidity) {
                    removeLocalMessages(snapshot?.messages.orEmpty().filter { it.id in uids && sameImapFolderPath(it.mailboxId, mailbox) })
                }
            },
        ),
    )
    // A double click opens the mail in its own window: the reader with reply, forward, move and
    // delete; a draft opens there for editing (openMessageWindowCancellation).
    fun openWindow(message: MailMessageSummary) {
        // The window keeps the UIDVALIDITY from the moment it opened.
        val uidValidity = snapshot?.uidValidity ?: 0L
        // The title falls back to the sender address when the subject is blank.
        MailWindows.open("${accountKey(account)}/${message.mailboxId}/${message.id}", message.subject.ifBlank { message.senderAddress }) { close ->
            val windowContent = remember { mutableStateOf<LoadedMessageContent?>(null) }
            val replyDraft = remember { mutableStateOf<MailDraft?>(null) }
            val windowError = remember { mutableStateOf<String?>(null) }
            LaunchedEffect(message) {
                markRead(message)
                if (isDraft(message)) openMessageWindowCancellation(account, message.listPreview(uidValidity), { compose = it }, close, replyDraft, windowError)
            }
            Surface(Modifier.fillMaxSize()) {
                Column {
                    windowError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
                    Row(Modifier.fillMaxSize()) {
                        MailReaderPane(
                            account = account,
                            message = message,
                            content = windowContent.value,
                            contentState = windowContent,
                            uidValidity = uidValidity,
                            onCompose = { replyDraft.value = it.copy(accountKey = accountKey(account)) },
                            openAttachment = { mail, attachment -> contentReader.openAttachment(account, mail.mailboxId, mail.id, attachment, uidValidity) },
                            onDelete = { mail -> deleteMessage(mail); close() },
                            onMove = { moveTarget = it },
                            onWriteTo = { address -> compose = MailDraft(accountKey = accountKey(account), to = address.email) },
                            onAddContact = { contactAddress = it },
                            onEditAsNew = { mail -> scope.launch { readingPaneEditAsNew(account, mail.mailboxId, previewOf(mail), { compose = it }, deleteFeedback, commandBusy) } },
                        )
                    }
                }
            }
            replyDraft.value?.let { draft ->
                MailComposeScreen(account, draft, onClose = { replyDraft.value = null }, onSent = { status -> replyDraft.value = null; afterSent(draft, status) })
            }
        }
    }
    val rowMouse: @Composable (MailMessageSummary) -> Modifier = { message ->
        Modifier.desktopMailSelection { toggle, range -> selectMail(message, toggle, range) }.then(
            mailMouseActions(
                id = message.id,
                drag = drag,
                payload = {
                    val ids = selectedMailIds.value.takeIf { message.id in it } ?: setOf(message.id)
                    MailDragPayload(accountKey(account), message.mailboxId, ids, false, snapshot?.uidValidity ?: 0L)
                },
                onDrop = { moveDropped(it) },
                onContext = {},
            ),
        )
    }
    // Escape closes the search or clears the selection, Delete deletes the open message.
    val keyHandler = MailWorkspaceKeyHandler(
        isOutbox = outboxOpen,
        visibleMailIds = messages.mapTo(HashSet()) { it.id },
        displayedMails = messages.map { it.listPreview(snapshot?.uidValidity ?: 0L) },
        visibleSelection = selectedMailIds.value.filterTo(HashSet()) { id -> messages.any { it.id == id } },
        deleteSelectedMessages = {
            val chosen = messages.filter { it.id in selectedMailIds.value }
            if (chosen.size < 2) {
                selected?.let(deleteMessage)
            } else {
                // The list shows only the open folder's messages, so the first row's folder is the
                // source for all of them. The LinkedHashSet keeps the list order.
                val batch = MailBatchRequest(accountKey(account), chosen.first().mailboxId, chosen.mapTo(LinkedHashSet()) { it.id }, MailBatchAction.DELETE, snapshot?.uidValidity ?: 0L)
                runBatch(batch, i18n.text("mail.deleted_count", mapOf("count" to chosen.size)))
            }
        },
        desktopFilterInputFocusedState = filterInputFocused,
        desktopSearchOpenState = searchOpenState,
        desktopSearchQueryState = queryState,
        desktopSearchFocusedState = searchFocused,
        selectionBusyState = commandBusy,
        selectedMailIdsState = selectedMailIds,
        desktopSelectionAnchorState = selectionAnchor,
    )

    Column(Modifier.fillMaxSize().onPreviewKeyEvent(keyHandler)) {
        DesktopMailToolbar(
            outbox = outboxOpen,
            unreadOnly = unreadOnly,
            searchOpen = searchOpen,
            query = query,
            onUnread = { unreadOnly = !unreadOnly },
            onSearch = { searchOpen = !searchOpen; if (!searchOpen) query = "" },
            onQuery = { query = it },
            onSearchFocus = { searchFocused.value = it },
            minAttachmentBytes = minAttachmentBytes,
            onMinAttachmentBytes = { minAttachmentBytes = it },
            tableView = mailList.tableView,
            onTableViewChange = mailList::updateView,
            onFilterInputFocus = { filterInputFocused.value = it },
            tableLayout = mailList.layout,
            showRecipients = sentFolder,
            onToggleColumn = { column -> mailList.updateLayout { it.setVisible(column, column !in it.visible) } },
            onResetColumnWidths = { mailList.updateLayout { DesktopMailTableLayout(order = it.order, hidden = it.hidden) } },
            sort = options.sort,
            onSort = { options.sort = options.sort.by(it) },
            refreshing = refreshing,
            onRefreshFolder = { refreshRevision++ },
            attachmentsOnly = options.attachmentsOnly,
            onAttachments = { options.attachmentsOnly = !options.attachmentsOnly },
            onAccountSearch = { accountSearchOpen = true },
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { compose = newMailDraft(account) }) { Text(tr("mail.address_compose")) }
            TextButton(onClick = { outboxOpen = !outboxOpen }) { Text(tr("mail.outbox")) }
            TextButton(onClick = { folderCommand = FolderUiCommand(MailFolderAction.CREATE, null) }) { Text(tr("folder.new_root")) }
            TextButton(onClick = onOpenSettings) { Text(tr("nav.mail_settings")) }
        }
        if (refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        (transferFeedback.value ?: deleteFeedback.value.takeIf { it.isNotBlank() })?.let { Text(it, modifier = Modifier.padding(horizontal = 8.dp)) }
        MailFolderSplit(
            modifier = Modifier.fillMaxSize(),
            settings = mailList,
            folders = {
                // Each folder row opens the folder; its context menu (secondary click) creates, renames,
                // moves or deletes it through the folder dialog below.
                val presentation = rememberMailboxTreePresentation(folders, setOf(folderId))
                val folderBounds = remember { mutableStateOf<Rect?>(null) }
                val inboxCounts = InboxUnreadCounts(folders.firstOrNull { it.role == MailboxRole.INBOX }?.unreadCount ?: 0)
                val rows = presentation.rows
                val row = FolderPaneItemContent(rows, drag, presentation, folderBounds, folderId, { folderId = it.id; selected = null; outboxOpen = false }, inboxCounts, folderCommandState)
                val listState = rememberLazyListState()
                Box(Modifier.fillMaxSize()) {
                    // The folder pane's bounds in the window go to the rows together with the drag
                    // state.
                    LazyColumn(Modifier.fillMaxSize().padding(end = 12.dp).onGloballyPositioned { folderBounds.value = it.boundsInWindow() }, state = listState) {
                        items(rows.size, key = { index -> rows[index].node.id }) { index -> row.invoke(this, index) }
                    }
                    FolderScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                }
            },
        ) {
            if (outboxOpen) {
                MailOutboxPane(account, Modifier.weight(1f).fillMaxHeight(), onEdit = { draft -> outboxOpen = false; compose = draft })
            } else {
            MailReaderSplit(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                settings = mailList,
                list = {
                    // The toolbar switches between the table (columns, sort by header) and the list.
                    if (mailList.tableView) {
                        MailMessageTable(
                            messages, selected, selectedMailIds.value, rowMouse, mailList, options, snapshot?.uidValidity ?: 0L, paging, sentFolder,
                            onSelect = { selected = it }, onOpenWindow = ::openWindow,
                        )
                    } else {
                        MailMessageList(messages, selected, selectedMailIds.value, rowMouse, paging, sentFolder, onSelect = { selected = it }, onOpenWindow = ::openWindow)
                    }
                },
            ) {
                MailReaderPane(
                    account = account,
                    message = selected,
                    content = content,
                    contentState = contentState,
                    uidValidity = snapshot?.uidValidity ?: 0L,
                    invitation = { message, invitation -> MailInvitationAnswers(account, message, snapshot?.uidValidity ?: 0L, invitation, content?.attachments.orEmpty()) { refreshRevision++ } },
                    onCompose = { compose = it.copy(accountKey = accountKey(account)) },
                    openAttachment = { message, attachment ->
                        contentReader.openAttachment(account, message.mailboxId, message.id, attachment, snapshot?.uidValidity ?: 0L)
                    },
                    onDelete = deleteMessage,
                    onMove = { moveTarget = it },
                    onWriteTo = { address -> compose = MailDraft(accountKey = accountKey(account), to = address.email) },
                    onAddContact = { contactAddress = it },
                    onEditAsNew = { message ->
                        commandBusy.value = true
                        deleteFeedback.value = ""
                        scope.launch {
                            readingPaneEditAsNew(account, message.mailboxId, previewOf(message), { compose = it }, deleteFeedback, commandBusy)
                        }
                    },
                )
            }
            }
        }
    }

    moveTarget?.let { message ->
        MailboxTreePickerDialog(
            title = tr("mail.move_to"),
            folders = folders.filter { it.selectable && !sameImapFolderPath(it.id, message.mailboxId) },
            onDismiss = { moveTarget = null },
            onSelect = { target ->
                moveTarget = null
                commandBusy.value = true
                scope.launch {
                    transferReaderMessage(
                        executor, account, previewOf(message), target, true,
                        onTransferFolderUsed = {},
                        i18n = i18n,
                        onMessageRemoved = { removeLocal(message) },
                        onMailboxMutationSync = { refreshRevision++ },
                        onUndoAvailable = onUndoAvailable,
                        commandFeedback = transferFeedback,
                        commandBusy = commandBusy,
                    )
                }
            },
        )
    }
    FolderManagementDialog(
        account = account,
        folders = folders,
        command = folderCommand,
        onDismiss = { folderCommand = null },
        onChanged = { request ->
            refreshRevision++
            // A renamed or moved folder keeps its role (drafts, sent …) in the stored account; when the
            // open folder itself moved, the inbox opens and the reader lets go of that folder's mail.
            scope.launch {
                // The reload works on these shared states, so they take the workspace's current
                // account, folder and snapshot first.
                folderStates.activeAccount.value = account
                folderStates.selectedMailboxId.value = folderId
                folderStates.mailboxSnapshot.value = snapshot
                reloadAccountFolder(
                    defaultAccountStore(), request, i18n, folderStates.accounts, folderStates.activeAccount, folderStates.selectedMailboxId,
                    folderStates.mailboxSnapshot, folderStates.mutationRevisions, scope, folderStates.olderPageJob, folderStates.olderLoading,
                    folderStates.olderError, folderStates.historyLoaded, folderStates.olderReachedStart, folderStates.folderLoadJob,
                    folderStates.mailboxRefreshJob, folderStates.messageCacheSyncJob, folderStates.folderLoadGeneration,
                    folderStates.unreadFilterEnabled, folderStates.selectedMailboxName, folderStates.mailboxFromCache,
                    folderStates.mailboxRefreshing, folderStates.storageStatus, offlineCache, { _, _, _ -> }, reader, { _, _, _ -> }, {}, {},
                    folderSync,
                )
                // A reported status is shown. Without one, the earlier error stays.
                folderStates.storageStatus.value?.let { error = it }
                // When the reload moved the selection to another folder, that folder opens and the
                // reader lets go of its message.
                folderStates.selectedMailboxId.value?.takeIf { it != folderId }?.let { folderId = it; selected = null }
                // A different account after the reload makes the workspace load the stored
                // accounts again.
                if (folderStates.activeAccount.value != account) onAccountChanged()
            }
        },
        onMailboxMutationSync = { refreshRevision++ },
    )
    if (accountSearchOpen) {
        AccountMailSearchDialog(
            account = account,
            initialQuery = query,
            reader = reader,
            onDismiss = { accountSearchOpen = false },
            // The hit opens in its folder without the toolbar's filter, which would hide it.
            onOpen = { hit -> accountSearchOpen = false; folderId = hit.mailbox.id; pendingHit = hit; query = ""; unreadOnly = false; searchOpen = false; outboxOpen = false },
        )
    }
    contactAddress?.let { address ->
        AddReaderContactDialog(address, onDismiss = { contactAddress = null }, onSaved = { contactAddress = null })
    }
    compose?.let { draft ->
        MailComposeScreen(
            account = account,
            initialDraft = draft,
            onClose = { compose = null },
            onSent = { status -> compose = null; afterSent(draft, status) },
        )
    }
}

/** "Write email": an empty mail of [account] with the signature set for new mail. */
internal fun newMailDraft(account: AccountDraft): MailDraft {
    // The signature comes from an empty draft, so the new mail holds the signature and nothing
    // else.
    val body = composeBodyWithAccount(MailDraft(), null, account)
    return MailDraft(accountKey = accountKey(account), body = body.text, bodyHtml = body.html)
}

/** Mails dropped on a folder move there as one batch of their source folder. */
internal fun MailContextRequest.moveBatch(): MailBatchRequest? = target?.let {
    // The batch carries the source folder's UIDVALIDITY, so the UIDs are read in the state they
    // were dragged in.
    MailBatchRequest(payload.accountKey, payload.sourceMailboxId, payload.messageIds, MailBatchAction.MOVE, payload.sourceUidValidity, it.id)
}

/**
 * Sends a DRAFT entry of the outbox: it is queued as it stands and sent like a composed mail.
 * Returns the state the entry is left in, null once it is sent and its copy filed.
 */
internal suspend fun sendOutboxDraft(outbox: MailOutbox, id: String, account: AccountDraft, sender: AccountMessageSender): OutgoingMailState? {
    val key = accountKey(account)
    // Without a recoverable draft nothing is queued or sent, and the entry's current state is
    // returned.
    outbox.recoverDraft(key, id)?.let { draft ->
        outbox.enqueueCurrentDraft { draft }
        outbox.send(id, account, sender)
    }
    return outbox.list(key).firstOrNull { it.draft.id == id }?.state
}

/** The list row of a message, as the sort and the reader's commands see it. */
private fun MailMessageSummary.listPreview(uidValidity: Long, recipients: Boolean = false) = PreviewMail(
    id = id,
    sender = senderName,
    subject = subject,
    preview = preview,
    time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(displayAtEpochMillis)),
    unread = !isRead,
    attachment = hasAttachments,
    mailboxId = mailboxId,
    senderAddress = senderAddress,
    listCorrespondents = recipientAddresses.takeIf { recipients && it.isNotBlank() } ?: senderName.ifBlank { senderAddress },
    timestamp = displayAtEpochMillis,
    attachmentBytes = attachmentBytes,
    uidValidity = uidValidity,
)

/**
 * The table view of the list: a header whose columns sort, move and resize (stored in the list
 * settings) over one row per message.
 */
@Composable
private fun MailMessageTable(
    messages: List<MailMessageSummary>,
    selected: MailMessageSummary?,
    selectedIds: Set<String>,
    rowMouse: @Composable (MailMessageSummary) -> Modifier,
    mailList: DesktopMailListSettings,
    options: MailListOptions,
    uidValidity: Long,
    paging: State<MailboxPaging?>,
    showRecipients: Boolean,
    onSelect: (MailMessageSummary) -> Unit,
    onOpenWindow: (MailMessageSummary) -> Unit,
) {
    DesktopMailTableViewport(mailList.layout) { widths, onResizePreview ->
        Column(Modifier.fillMaxSize()) {
            DesktopMailTableHeader(
                sort = options.sort,
                showRecipients = showRecipients,
                widths = widths,
                onSort = { options.sort = options.sort.by(it) },
                onMove = { column, target -> mailList.updateLayout { it.move(column, target) } },
                onResizePreview = onResizePreview,
                onResize = { column, width -> mailList.updateLayout { it.resize(column, width) } },
            )
            // An empty folder keeps the header, so the columns can still be sorted and resized.
            if (messages.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(tr("mail.empty_folder")) }
                return@Column
            }
            LazyColumn(Modifier.fillMaxSize().nestedScroll(remember(paging) { MailListLoadAtEndConnection(paging) })) {
                // Rows are keyed by folder and UID, so a row keeps its state while the sort or the
                // filter moves it.
                items(messages.size, key = MailItemKeyAt(::mailRowKey, messages), contentType = MailItemContentTypeAt(NullMailItemKey, messages)) { index ->
                    val message = messages[index]
                    DesktopMailTableRow(
                        mail = message.listPreview(uidValidity, showRecipients),
                        checked = message == selected || message.id in selectedIds,
                        contextSelected = false,
                        widths = widths,
                        mouseModifier = rowMouse(message).semantics(properties = SelectedSemanticsSetter(message == selected)),
                        onClick = { onSelect(message) },
                        onDoubleClick = { onOpenWindow(message) },
                    )
                }
                olderMailFooter(paging.value)
            }
        }
    }
}

/** The list row's key: folder and UID of the message. */
private fun mailRowKey(message: Any?): Any = (message as MailMessageSummary).let { it.mailboxId + "/" + it.id }

@Composable
private fun MailMessageList(
    messages: List<MailMessageSummary>,
    selected: MailMessageSummary?,
    selectedIds: Set<String>,
    rowMouse: @Composable (MailMessageSummary) -> Modifier,
    paging: State<MailboxPaging?>,
    showRecipients: Boolean,
    onSelect: (MailMessageSummary) -> Unit,
    onOpenWindow: (MailMessageSummary) -> Unit,
) {
    if (messages.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(tr("mail.empty_folder")) }
        return
    }
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    LazyColumn(Modifier.fillMaxSize().nestedScroll(remember(paging) { MailListLoadAtEndConnection(paging) })) {
        items(messages.size, key = MailItemKeyAt(::mailRowKey, messages), contentType = MailItemContentTypeAt(NullMailItemKey, messages)) { index ->
            val message = messages[index]
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(if (message == selected || message.id in selectedIds) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                    .then(rowMouse(message))
                    .combinedClickable(onClick = { onSelect(message) }, onDoubleClick = { onOpenWindow(message) })
                    .semantics(properties = SelectedSemanticsSetter(message == selected))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                val weight = if (message.isRead) FontWeight.Normal else FontWeight.Bold
                Row {
                    Text(
                        message.listPreview(0L, showRecipients).listCorrespondents,
                        fontWeight = weight,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Text(format.format(Date(message.displayAtEpochMillis)), style = MaterialTheme.typography.labelSmall)
                }
                Text(message.subject, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (message.preview.isNotBlank()) {
                    Text(message.preview, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            HorizontalDivider()
        }
        olderMailFooter(paging.value)
    }
}

/** Below the last row: the progress of an older page, or why it failed. */
private fun LazyListScope.olderMailFooter(paging: MailboxPaging?) {
    // A loading bar and an error text can both show at once.
    if (paging?.loading == true) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(8.dp)) }
    paging?.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) } }
}

@Composable
private fun RowScope.MailReaderPane(
    account: AccountDraft,
    message: MailMessageSummary?,
    content: LoadedMessageContent?,
    contentState: MutableState<LoadedMessageContent?>,
    uidValidity: Long,
    onCompose: (MailDraft) -> Unit,
    onDelete: (MailMessageSummary) -> Unit,
    onMove: (MailMessageSummary) -> Unit,
    onWriteTo: (ReaderMailbox) -> Unit,
    onAddContact: (ReaderMailbox) -> Unit,
    onEditAsNew: (MailMessageSummary) -> Unit,
    openAttachment: suspend (MailMessageSummary, AttachmentSummary) -> Unit,
    invitation: @Composable (MailMessageSummary, CalendarInvitationDetails) -> Unit = { _, _ -> },
) {
    if (message == null) {
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) { Text(tr("mail.no_selection")) }
        return
    }
    // The pane scrolls as a whole: the message body takes the height of its content.
    Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // Sender, To and Cc as address links: each offers a new mail and adding it to the contacts.
        val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
        DesktopReaderIdentity(
            subject = message.subject,
            avatar = message.senderName.ifBlank { message.senderAddress }.take(1).uppercase(),
            senders = desktopReaderSenders(content?.headers?.from.orEmpty(), content?.senderAddress.orEmpty(), message.senderName, message.senderAddress),
            date = format.format(Date(message.displayAtEpochMillis)),
            onCompose = onWriteTo,
            onAddContact = onAddContact,
        )
        val i18n = LocalMorgaI18n.current
        readerAddressRows(content?.headers, "${i18n.text("compose.to")}:", "${i18n.text("compose.cc")}:").forEach { row ->
            ReaderAddressRow(row, onWriteTo, onAddContact)
        }
        val commands = rememberPlatformMessageCommands()
        var printError by remember(message) { mutableStateOf<String?>(null) }
        // Replies and forwards quote the message with its headers; while it loads, or when the
        // offline copy lacks them, the message is read again (offline copy, else the server).
        val scope = rememberCoroutineScope()
        val offlineCache = remember { defaultOfflineCache() }
        val contentReader = remember { defaultMessageContentReader() }
        val currentReader = rememberUpdatedState<Any>(message)
        val images = rememberReaderImages(account, message.listPreview(uidValidity), contentState) { printError = it }
        fun quoting(includeThread: Boolean, compose: (LoadedMessageContent) -> MailDraft) {
            // Loaded content with headers is used at once. A reply also needs the Message-ID for
            // threading, while a forward needs only the headers. Otherwise the message is read
            // again first.
            content?.takeIf { it.headers != null && (!includeThread || it.headers.messageId != null) }?.let { return onCompose(compose(it)) }
            scope.launch {
                try {
                    onCompose(compose(loadRefreshedMessageContent(
                        offlineCache, account, message.mailboxId, message.listPreview(uidValidity), content ?: LoadedMessageContent("", false, false, emptyList()),
                        includeThread, contentReader, scope, message, { _, _ -> }, images.knownImageProviders, currentReader, contentState,
                    )))
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // A failed reload shows its error in the same line as print errors.
                    printError = cause.safeUiError()
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { quoting(true) { replyMailDraft(account, message.subject, it, i18n, false) } }) { Text(tr("mail.reply")) }
            TextButton(onClick = { quoting(true) { replyMailDraft(account, message.subject, it, i18n, true) } }) { Text(tr("mail.reply_all")) }
            TextButton(onClick = {
                quoting(false) {
                    val quoted = quotedMail(account, ComposeSignatureKind.FORWARD, it, i18n)
                    MailDraft(subject = forwardSubject(message.subject), body = quoted.text, bodyHtml = quoted.html)
                }
            }) { Text(tr("mail.forward")) }
            TextButton(
                enabled = content != null,
                onClick = {
                    val loaded = content ?: return@TextButton
                    val html = loaded.html.takeIf(::emailHtmlHasRenderableContent) ?: plainMailHtml(loaded.text)
                    commands.printOrSavePdf(message.subject, EmailDocumentBuilder(html, false, 100).build()) { printError = it.safeUiError() }
                },
            ) { Text(tr("mail.print")) }
            TextButton(onClick = { onMove(message) }) { Text(tr("mail.move")) }
            TextButton(onClick = { onEditAsNew(message) }) { Text(tr("mail.edit_as_new")) }
            TextButton(onClick = { onDelete(message) }) { Text(tr("common.delete")) }
        }
        printError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (content != null) {
            // Remote images stay blocked until loaded for this message, for every mail of the sender,
            // or from another provider's domain (which may then always be allowed for this sender).
            val providerActions = imageProviderActions(content.html, images.knownImageProviders.value, i18n)
            val remote = containsRemoteImages(content.html)
            if (remote || providerActions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The two load buttons disappear once external images are allowed for this
                // message.
                if (remote && !images.loadExternalImages.value) {
                    TextButton(enabled = !images.loading.value, onClick = { images.load(false) }) { Text(tr(ReaderImageAction.LOAD_IMAGES.progressKey)) }
                    TextButton(enabled = !images.loading.value, onClick = { images.load(true) }) { Text(tr(ReaderImageAction.TRUST_SENDER.progressKey)) }
                }
                // At most three providers get a button of their own.
                if (remote) remoteImageProviders(content.html).take(3).forEach { provider ->
                    TextButton(enabled = !images.loading.value, onClick = { images.load(false, provider.domain) }) {
                        Text(tr(ReaderImageAction.LOAD_PROVIDER.progressKey) + " · " + provider.domain)
                    }
                }
                providerActions.forEach { (domain, label) ->
                    TextButton(enabled = !images.loading.value, onClick = { images.trustProvider(domain) }) { Text(label) }
                }
            }
        }
        content?.invitation?.let { invitation(message, it) }
        // The attachments open in the program the desktop assigns to their type.
        val files = content?.attachments.orEmpty().filterNot { it.inline }
        if (files.isNotEmpty()) {
            // The attachment error starts empty for each message.
            val attachmentError = remember(message) { mutableStateOf("") }
            Text(tr("mail.table_attachment_size") + ":", style = MaterialTheme.typography.labelMedium)
            files.forEach { attachment ->
                TextButton(onClick = {
                    attachmentError.value = ""
                    scope.launch { openAttachmentSafely({ file: AttachmentSummary -> openAttachment(message, file) }, attachment, attachmentError) }
                }) { Text(attachment.fileName + " · " + attachmentSizeLabel(attachment.size, i18n)) }
            }
            if (attachmentError.value.isNotBlank()) Text(attachmentError.value, color = MaterialTheme.colorScheme.error)
        }
        HorizontalDivider()
        // The order of checks matters: no content shows the progress bar, then renderable HTML,
        // and only then the plain text.
        when {
            content == null -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            emailHtmlHasRenderableContent(content.html) -> PlatformHtmlMessage(
                html = content.html,
                allowExternalImages = images.loadExternalImages.value,
                textScalePercent = 100,
                isActive = true,
                modifier = Modifier.fillMaxWidth(),
                imageUpdateKey = "${message.mailboxId}/${message.id}",
            )
            else -> Text(
                content.text,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
    }
}

/**
 * The outbox: the queued, failed and recovered mails of [account]; the chosen one can be sent
 * again, taken back for editing or removed.
 */
@Composable
private fun MailOutboxPane(account: AccountDraft, modifier: Modifier, onEdit: (MailDraft) -> Unit) {
    val scope = rememberCoroutineScope()
    val outbox = remember { defaultMailOutbox() }
    val sender = remember { defaultMessageSender() }
    val i18n = LocalMorgaI18n.current
    val revision by outbox.changes.collectAsState()
    var items by remember { mutableStateOf<List<OutgoingMail>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Every outbox change reloads this account's entries.
    LaunchedEffect(account, revision) { items = outbox.list(accountKey(account)) }
    fun perform(action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
                // The error is cleared only by a successful action. A failure keeps its text until
                // the next success.
                error = null
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                error = cause.safeUiError()
            }
        }
    }
    Column(modifier) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(tr("outbox.empty")) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(items, key = { it.draft.id }) { item ->
                val id = item.draft.id
                val key = accountKey(account)
                Column(Modifier.fillMaxWidth().padding(10.dp)) {
                    Row { with(MailSubjectLabel(item.draft)) { Label() } }
                    // The status key comes from the state name, for example DRAFT_MISSING becomes
                    // "outbox.status.draft_missing".
                    Text(item.draft.to + " · " + tr("outbox.status.${item.state.name.lowercase()}"), style = MaterialTheme.typography.labelSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        when (item.state) {
                            OutgoingMailState.QUEUED -> {
                                TextButton(onClick = { sendInBackgroundAction(outbox, id, account, sender) }) { Text(tr("outbox.send")) }
                                TextButton(onClick = { perform { editQueuedAction(onEdit, outbox, id, account, item) } }) { Text(tr("outbox.edit")) }
                            }
                            OutgoingMailState.DRAFT -> {
                                // A kept draft is queued as it stands and sent like a composed mail.
                                TextButton(onClick = {
                                    perform {
                                        // Any state other than SENT becomes an error whose text is
                                        // that state's label. A null result, the entry being gone,
                                        // passes.
                                        sendOutboxDraft(outbox, id, account, sender)?.takeIf { it != OutgoingMailState.SENT }?.let {
                                            throw IllegalStateException(i18n.text("outbox.status.${it.name.lowercase()}"))
                                        }
                                    }
                                }) { Text(tr("outbox.send")) }
                                TextButton(onClick = { perform { outbox.recoverDraft(key, id)?.let(onEdit) } }) { Text(tr("outbox.edit")) }
                            }
                            // A mail the server or the draft check refused goes back to editing.
                            OutgoingMailState.INVALID -> if (!item.prepared) {
                                TextButton(onClick = { perform { editQueuedAction(onEdit, outbox, id, account, item) } }) { Text(tr("outbox.edit")) }
                            }
                            OutgoingMailState.REVIEW -> {
                                TextButton(onClick = { perform { retryAfterReviewAction(outbox, id, account) } }) { Text(tr("outbox.retry")) }
                                TextButton(onClick = { perform { confirmSentAfterReviewAction(outbox, id, account) } }) { Text(tr("outbox.status.sent")) }
                            }
                            OutgoingMailState.DRAFT_MISSING ->
                                TextButton(onClick = { perform { recoverForEditing(onEdit, outbox, id, account) } }) { Text(tr("outbox.restore_draft")) }
                            else -> Unit
                        }
                        // Offered in any state where the entry can still store its sent copy.
                        if (item.canStoreSentCopy) {
                            TextButton(onClick = { perform { completeSentCopyAction(outbox, id, account) } }) { Text(tr("outbox.retry_copy")) }
                        }
                        TextButton(onClick = { perform { removeAction(outbox, id, account) } }) { Text(tr("outbox.remove")) }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
