/*
 * Drives the notes workspace: columns of notebooks, sections and pages, an editor for the open
 * page, and dialogs to create, rename, move, delete and set reminders. At start a repository is
 * chosen by scope: a Plus user's id, else "local". Then the stored view is restored, the tree
 * loaded and, when signed in, autosaved and synced. Edits go into `edit` and the repository queue.
 * Actions run through `launchNotes`; the helpers they call save the open editor first through
 * `awaitAutosave`. The `notesCollectionChanges` flow reloads the tree, and each change of
 * selection, zoom or filter is staged as the scope's view preference. Zoom 0 to 3 opens more
 * columns, and an active filter brings the sections and pages columns back at any zoom.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.ChainedComparator
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NOTEBOOK_TYPE
import de.teltedex.caldavmail.domain.NOTE_PAGE_TYPE
import de.teltedex.caldavmail.domain.NOTE_SECTION_TYPE
import de.teltedex.caldavmail.domain.NoteTitleComparator
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesCodec
import de.teltedex.caldavmail.domain.NotesPagePath
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.accountAccessIncludesPlus
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultNotesRepository
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.formatNotesReminder
import de.teltedex.caldavmail.domain.notePageLink
import de.teltedex.caldavmail.domain.notesCollectionChanges
import de.teltedex.caldavmail.domain.notesDueIds
import de.teltedex.caldavmail.domain.notesSubtree
import de.teltedex.caldavmail.domain.orderedNoteChildren
import de.teltedex.caldavmail.domain.parseNotesReminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Waits until the open page's latest editor state is stored: takes the editor's snapshot, saves
 * it when it differs from the open page, flushes the repository and reloads the documents.
 */
internal suspend fun awaitAutosave(
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
) {
    // Without a repository nothing is saved and `busy` is left as it is.
    val repository = repo.value ?: return
    // `busy` disables the editor and buttons during the save; the `finally` block resets it even
    // when the flush fails.
    busy.value = true
    try {
        val open = edit.value
        // The editor hands over its current elements only if it has a snapshot reader; with no
        // editor or no reader, `snapshot` is null and nothing is saved.
        val snapshot = writingEditor?.snapshotElements?.let { read -> writingEditor.acceptSnapshot(read()) }
        // Only a real difference from the open page is written, so an unchanged page causes no
        // save.
        if (open != null && snapshot != null && snapshot != open.elements) {
            // Marks which page is being written until the `finally` block clears the mark.
            writingPageId.value = open.id
            val changed = open.copy(elements = snapshot)
            repository.save(changed)
            // The baseline is set to the encoding of what was just saved, so the open copy counts
            // as stored.
            edit.value = changed.copy(baseline = NotesCodec.encode(changed))
        }
        // A failed flush throws `IllegalStateException` carrying the repository's save error, or
        // the translated fallback, so callers stop before reloading.
        check(repository.flush()) { repository.saveError.value ?: i18n.text("notes.save_failed") }
        documents.value = repository.documents()
    } finally {
        writingPageId.value = null
        busy.value = false
    }
}

/**
 * Takes freshly [loaded] documents into the view: selections that no longer exist fall back to the
 * first notebook, section or none, and the open page is replaced by its stored copy.
 */
internal fun showDocuments(
    documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    pageId: MutableState<String>,
    writingPageId: MutableState<String?>,
    edit: MutableState<NoteDocument?>,
    writingBaseline: MutableState<NoteDocument?>,
    loaded: List<NoteDocument>,
) {
    documents.value = loaded
    // The current notebook is kept while it still exists; otherwise the first notebook by
    // `NoteTitleComparator` is used, or none.
    val book = loaded.firstOrNull { it.id == bookId.value && it.type == NOTEBOOK_TYPE }
        ?: loaded.filter { it.type == NOTEBOOK_TYPE }.minWithOrNull(NoteTitleComparator())
    // With no notebook at all the id becomes "", the same as no selection.
    bookId.value = book?.id.orEmpty()
    // A remembered section counts only if it still belongs to the chosen notebook; otherwise the
    // first of that notebook's ordered sections is used.
    val section = loaded.firstOrNull { it.id == sectionId.value && it.type == NOTE_SECTION_TYPE && it.parent == book?.id }
        ?: orderedNoteChildren(loaded, book, NOTE_SECTION_TYPE).firstOrNull()
    sectionId.value = section?.id.orEmpty()
    // The page is looked up among all documents, not only the chosen section; a page that is gone
    // leaves nothing open.
    val page = loaded.firstOrNull { it.id == pageId.value && it.type == NOTE_PAGE_TYPE }
    pageId.value = page?.id.orEmpty()
    // The writing mark is dropped when it no longer names the open page.
    if (writingPageId.value != null && writingPageId.value != page?.id) writingPageId.value = null
    // The editor gets the stored page with a baseline encoded from it, so it starts out with no
    // unsaved change.
    edit.value = page?.copy(baseline = NotesCodec.encode(page))
    writingBaseline.value = page
}

/**
 * Loads the stored notes of [repo] into the view with their sync conflicts; [hasLocal] tells
 * whether notes of this device still wait outside a signed-in user's scope.
 */
internal suspend fun reload(
    repo: MutableState<NotesRepository?>,
    documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    pageId: MutableState<String>,
    writingPageId: MutableState<String?>,
    edit: MutableState<NoteDocument?>,
    writingBaseline: MutableState<NoteDocument?>,
    hasLocal: MutableState<Boolean>,
    conflicts: MutableState<List<CollectionRecord>>,
) {
    // Without a repository the view is left as it is.
    val repository = repo.value ?: return
    val snapshot = repository.workspaceSnapshot()
    showDocuments(documents, bookId, sectionId, pageId, writingPageId, edit, writingBaseline, snapshot.documents)
    conflicts.value = snapshot.conflicts
    // True only outside the "local" scope and only if the default repository still has a record
    // that is not deleted.
    hasLocal.value = repository.scope != "local" && defaultNotesRepository().records().any { !it.deleted }
}

/** Shows [section] of [book] with [page] open (none when empty), leaving any filter or overview. */
internal fun showSection(
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    zoom: androidx.compose.runtime.MutableIntState,
    pageFilter: MutableState<NotesPageFilter?>,
    readingOverview: MutableState<NotesViewPreference?>,
    pageId: MutableState<String>,
    book: String,
    section: String,
    page: String = "",
) {
    // For example, ("b1", "s1") with no page opens section s1 at zoom 2, and ("b1", "s1", "p1")
    // opens page p1 at zoom 3.
    bookId.value = book
    sectionId.value = section
    pageId.value = page
    // Clearing the filter and the reading overview makes the chosen section's own pages show
    // again.
    pageFilter.value = null
    readingOverview.value = null
    // Zoom 3 reads the open page; without one the section's pages are the overview.
    zoom.intValue = if (page.isEmpty()) 2 else 3
}

/** Primary click opens, a secondary click (desktop) or a long press manages the item. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
internal fun Modifier.notesItemActions(desktop: Boolean, enabled: Boolean, open: () -> Unit, manage: () -> Unit): Modifier =
    (if (desktop) onPointerEvent(PointerEventType.Press) { event ->
        if (enabled && event.buttons.isSecondaryPressed) manage()
    } else this).combinedClickable(enabled = enabled, onLongClick = manage, onClick = open)

/** Reminder and task marks of a page card; a due reminder shows in the error colour. */
@Composable
internal fun NotesPageMarkers(page: NoteDocument, due: Boolean, now: Long) {
    // The bell is also shown for a due page whose own reminder marker is off.
    if (page.hasReminderMarker(now) || due) {
        Icon(
            Icons.Outlined.Notifications,
            contentDescription = tr("notes.filter_reminders"),
            tint = if (due) MaterialTheme.colorScheme.error else MorgaAppearance.muted,
            modifier = Modifier.width(16.dp),
        )
    }
    // The task mark is independent of the reminder mark, so a page can show both icons.
    if (page.hasTask) {
        Icon(Icons.Outlined.CheckCircle, contentDescription = tr("notes.filter_tasks"), tint = MorgaAppearance.muted, modifier = Modifier.width(16.dp))
    }
}

/** A slider of whole steps with a track of [trackHeight]; the thumb size is left to the theme. */
@Composable
internal fun CompactSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    trackHeight: Dp = 48.dp,
    @Suppress("UNUSED_PARAMETER") thumbWidth: Dp = 18.dp,
    @Suppress("UNUSED_PARAMETER") thumbHeight: Dp = 42.dp,
) {
    // `trackHeight` only caps the slider's height through `heightIn(max)`; the range and steps are
    // passed to the Material `Slider` unchanged.
    Slider(value, onValueChange, modifier.heightIn(max = trackHeight), valueRange = valueRange, steps = steps)
}

/**
 * The kinds of dialog the workspace shows; the `dialog` state pairs one kind with its target
 * document.
 */
private enum class NotesDialog { CREATE, RENAME, MOVE, DELETE, REMINDER }

/** The TASKS section: notebooks, their sections and pages, and the open page. */
@Composable
fun NotesWorkspace(notesClose: NotesWindowClose, modifier: Modifier = Modifier) {
    // The workspace's shared view and editor state follows; the helper functions read and write it
    // through these `MutableState` holders.
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val repo = remember { mutableStateOf<NotesRepository?>(null) }
    val documents = remember { mutableStateOf(emptyList<NoteDocument>()) }
    val bookId = remember { mutableStateOf("") }
    val sectionId = remember { mutableStateOf("") }
    val pageId = remember { mutableStateOf("") }
    val writingPageId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val edit = remember { mutableStateOf<NoteDocument?>(null) }
    // Starts at 3 (page open) until a stored view overrides it.
    val zoom = remember { mutableIntStateOf(3) }
    val pageFilter = remember { mutableStateOf<NotesPageFilter?>(null) }
    val readingOverview = remember { mutableStateOf<NotesViewPreference?>(null) }
    // Set by `deleteNoteTree`; still holding the target's id after the delete means the tree
    // changed meanwhile and an error is shown.
    val deleteId = remember { mutableStateOf<String?>(null) }
    val linkCopied = remember { mutableStateOf(false) }
    val linkCopyFailed = remember { mutableStateOf(false) }
    val copying = remember { mutableStateOf(false) }
    val pageCopied = remember { mutableStateOf(false) }
    val newPageChecklist = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // The same source is handed to the editor as `clipboardSource` and read by `awaitAutosave` for
    // its snapshot of the elements.
    val writingEditor = remember { NotesClipboardSource() }
    val errorState = remember { mutableStateOf<String?>(null) }
    // `error` is delegated to `errorState`, so helpers given `errorState` write the same message
    // this screen shows.
    var error by errorState
    val conflicts = remember { mutableStateOf(emptyList<CollectionRecord>()) }
    val writingBaseline = remember { mutableStateOf<NoteDocument?>(null) }
    val hasLocal = remember { mutableStateOf(false) }
    // A null target in the pair means the dialog creates a new item of kind `createType`.
    var dialog by remember { mutableStateOf<Pair<NotesDialog, NoteDocument?>?>(null) }
    var createType by remember { mutableStateOf(NOTE_PAGE_TYPE) }
    val changes by notesCollectionChanges.collectAsState()
    // Translated once here so `notesCreateItem` can name the first section of a new notebook.
    val firstSection = tr("notes.first_section")
    val preferencesStore = remember { defaultPreferencesStore() }
    // The account list is read once when the workspace first composes.
    val accounts by produceState(emptyList<AccountDraft>()) { value = defaultAccountStore().list() }
    val reminderAccounts = rememberAvailableNoteAccounts(accounts, rememberNotesAccountAvailability())
    // The account of the last reminder set in this scope is offered first.
    val rememberedAccount by produceState("", repo.value) {
        value = repo.value?.let { preferencesStore.loadUiValue("notes-reminder-account-${it.scope}") }.orEmpty()
    }

    // Clears the error after a successful action and turns any other exception into UI text;
    // `CancellationException` is rethrown so coroutine cancellation still propagates.
    fun launchNotes(action: suspend CoroutineScope.() -> Unit) {
        scope.launch {
            try {
                action()
                error = null
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                error = safeUiError(e)
            }
        }
    }

    // Keyed on `Unit`, so it runs once for as long as the workspace stays composed.
    LaunchedEffect(Unit) {
        try {
            // Signed in with Plus, the notes live in the user's scope (where the reminder window reads them); "abo" synchronizes them.
            val session = defaultMorgaCloudSessionStore().load()?.takeIf { accountAccessIncludesPlus(it.accountPlan) }
            // The repository's scope is the signed-in Plus user's id, or "local" without one.
            val repository = defaultNotesRepository(session?.userId ?: "local")
            repository.ensureStarterNotebook()
            // The stored view is applied before `repo` is set, so the first reload starts from it
            // and `showDocuments` corrects ids that no longer exist.
            defaultNotesViewPreferences.load(repository.scope)?.let { view ->
                bookId.value = view.bookId
                sectionId.value = view.sectionId
                pageId.value = view.pageId
                zoom.intValue = view.zoom
                pageFilter.value = view.filter
            }
            // Setting `repo` starts every effect below that is keyed on `repo.value`.
            repo.value = repository
            notesReload(repo, documents, bookId, sectionId, pageId, writingPageId, edit, writingBaseline, hasLocal, conflicts)
            if (session != null) {
                // Passes whether the plan is exactly "abo" along with the editor state that
                // autosave needs.
                autosaveAndSyncNotes(session.accountPlan == "abo", defaultMorgaCloudController(), writingEditor, i18n, repo, writingPageId, busy, edit, documents)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error = safeUiError(e)
        }
    }
    // Stored changes (saves, sync, reminders) reload the tree.
    LaunchedEffect(changes, repo.value) {
        // Each new `changes` value reloads the tree from the current repository.
        val repository = repo.value ?: return@LaunchedEffect
        notesWorkspaceSync(repository, documents, conflicts, edit, writingBaseline, busy, writingPageId, pageId, bookId, sectionId, errorState)
    }
    // The open selection is kept per scope; the window's close path flushes it.
    LaunchedEffect(repo.value) { if (repo.value != null) defaultNotesViewPreferences.saveChanges() }
    // Each change of notebook, section, page, zoom or filter stages the view under the
    // repository's scope.
    LaunchedEffect(repo.value, bookId.value, sectionId.value, pageId.value, zoom.intValue, pageFilter.value) {
        val repository = repo.value ?: return@LaunchedEffect
        defaultNotesViewPreferences.stage(
            repository.scope,
            NotesViewPreference(bookId.value, sectionId.value, pageId.value, zoom.intValue, pageFilter.value),
        )
    }
    // Gives the window's close path a way to save the open editor; an exception from
    // `awaitAutosave` reaches that caller instead of returning true.
    DisposableEffect(notesClose) {
        notesClose.saveOpenEditor = {
            awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
            true
        }
        // Removed on dispose, so a later close no longer reaches this workspace's state.
        onDispose { notesClose.saveOpenEditor = null }
    }

    val all = documents.value
    // The notebook column is sorted by title through `ChainedComparator`.
    val books = all.filter { it.type == NOTEBOOK_TYPE }.sortedWith(ChainedComparator(NoteTitleComparator()))
    // While `bookId` names no existing notebook, the first one is shown, without changing the
    // state.
    val book = books.firstOrNull { it.id == bookId.value } ?: books.firstOrNull()
    val sections = orderedNoteChildren(all, book, NOTE_SECTION_TYPE)
    val section = sections.firstOrNull { it.id == sectionId.value } ?: sections.firstOrNull()
    val pages = orderedNoteChildren(all, section, NOTE_PAGE_TYPE)
    // The open page is found among all documents, so a page opened from a filter shows even
    // outside the shown section.
    val page = all.firstOrNull { it.id == pageId.value && it.type == NOTE_PAGE_TYPE }
    // The clock is read again only when `changes` or the documents change, so due marks do not
    // refresh on time alone.
    val now = remember(changes, all) { System.currentTimeMillis() }
    // Ids of pages whose reminder is due at `now`; the page cards and markers use them.
    val due = remember(all, now) { notesDueIds(all, now) }
    // The editor follows the open page; a stored change replaces it only while nothing is unsaved.
    LaunchedEffect(page) {
        // When the stored copy of the same page arrives, for example after a sync, the editor
        // keeps its own elements and only the baseline follows the stored encoding.
        val open = edit.value
        edit.value = page?.let { stored ->
            stored.copy(elements = if (open?.id == stored.id) open.elements else stored.elements, baseline = NotesCodec.encode(stored))
        }
    }

    // Opening a notebook goes through its own helper; sections and pages are opened after the
    // editor is autosaved.
    fun open(target: NoteDocument) = launchNotes {
        if (target.type == NOTEBOOK_TYPE) {
            openNotesSectionAfterAutosave(
                target, writingEditor, i18n, repo, writingPageId, busy, edit, documents,
                bookId, sectionId, zoom, pageFilter, readingOverview, pageId,
            )
            return@launchNotes
        }
        awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
        when (target.type) {
            // A section's parent is its notebook.
            NOTE_SECTION_TYPE -> showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, target.parent, target.id)
            else -> {
                val parentSection = all.firstOrNull { it.id == target.parent }
                // A page's parent is its section, whose parent is the notebook; a section missing
                // from `all` leaves the notebook id "".
                showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, parentSection?.parent.orEmpty(), target.parent, target.id)
            }
        }
    }
    // A page asked for from elsewhere (a reminder, the agenda) opens once it is loaded in this scope.
    val agenda = LocalWorkspaceAgenda.current
    LaunchedEffect(agenda.noteTarget, all, repo.value) {
        // The request waits until the repository has the same scope and the page has loaded;
        // clearing it before opening makes it run only once.
        val target = agenda.noteTarget ?: return@LaunchedEffect
        if (repo.value?.scope != target.scope) return@LaunchedEffect
        val requested = all.firstOrNull { it.id == target.pageId && it.type == NOTE_PAGE_TYPE } ?: return@LaunchedEffect
        agenda.noteTarget = null
        open(requested)
    }
    // A page-level reminder (a date and time, a task, or off) goes onto the stored page.
    fun setReminder(target: NoteDocument, stamp: Long, isTask: Boolean, account: String) = launchNotes {
        awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
        val repository = repo.value!!
        // A page deleted meanwhile stops the action with the "notes.delete_changed" text, which
        // `launchNotes` shows.
        val stored = repository.documents().firstOrNull { it.id == target.id } ?: error(i18n.text("notes.delete_changed"))
        repository.save(NoteReminderTarget(stored.id).applyReminder(stored, stamp, isTask, account))
        check(repository.flush()) { repository.saveError.value ?: i18n.text("notes.save_failed") }
        // Only a chosen account is remembered for the scope; switching the reminder off keeps the
        // earlier choice.
        if (account.isNotEmpty()) notesReminderAccountSave(preferencesStore, repository, account, errorState)
        documents.value = repository.documents()
    }
    // Returns the drop callback for a column; with no parent, as in the notebook column, dropping
    // does nothing.
    fun reorder(parent: NoteDocument?, ids: List<String>) = { source: String, target: String ->
        if (parent != null) launchNotes {
            repo.value!!.reorderChildren(parent.id, source, target, ids)
            documents.value = repo.value!!.documents()
        }
    }

    Column(modifier.fillMaxSize()) {
        // Opening the due banner switches the page filter to reminders.
        NotesDueBanner(onOpen = { pageFilter.value = NotesPageFilter.REMINDERS })
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clicking the active chip clears the filter; with no filter set no chip is selected,
            // and the ALL chip is selected only when ALL was chosen.
            NotesPageFilter.entries.forEach { filter ->
                FilterChip(
                    selected = (pageFilter.value ?: NotesPageFilter.ALL) == filter && (filter != NotesPageFilter.ALL || pageFilter.value != null),
                    onClick = { pageFilter.value = if (pageFilter.value == filter) null else filter },
                    label = { Text(tr(filter.label)) },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            // The zoom runs from 0 (notebooks only) to 3 (the open page as well).
            NotesZoomSlider(zoom.intValue, 3, tr("notes.zoom"), { zoom.intValue = it }, Modifier.width(180.dp))
        }
        Row(Modifier.fillMaxSize()) {
            // Starts a create dialog for a notebook with an empty name.
            NotesColumn(tr("notes.notebooks"), onAdd = { createType = NOTEBOOK_TYPE; name.value = ""; dialog = NotesDialog.CREATE to null }) {
                books.forEach { item ->
                    NotesTreeRow(item, item.id == book?.id, null, emptyList(), null, { open(item) }, { dialog = it to item }, { reorder(null, emptyList()) })
                }
            }
            // The sections column shows from zoom 1, or at any zoom while a filter is active.
            if (zoom.intValue >= 1 || pageFilter.value != null) {
                // A new reorder state is made whenever the shown notebook changes.
                val reorderState = remember(book?.id) { NotesReorderState(false) }
                // Without a notebook there is nothing to add a section to, so no add button is
                // shown.
                NotesColumn(tr("notes.sections"), onAdd = book?.let { { createType = NOTE_SECTION_TYPE; name.value = ""; dialog = NotesDialog.CREATE to null } }, reorderState) {
                    val ids = sections.map { it.id }
                    sections.forEach { item ->
                        NotesTreeRow(item, item.id == section?.id, reorderState, ids, book, { open(item) }, { dialog = it to item }, { reorder(book, ids) })
                    }
                }
            }
            if (zoom.intValue >= 2 || pageFilter.value != null) {
                // With a filter, the matching pages replace the section's page column; `filtered`
                // is null when no filter is active.
                val filtered = pageFilter.value?.pages(all, book?.id.orEmpty(), true)
                val reorderState = remember(section?.id) { NotesReorderState(false) }
                if (filtered != null) NotesFilteredPages(
                    filtered, book?.id, page?.id, zoom.intValue.coerceAtLeast(1), !busy.value, due, now, { open(it) },
                ) { dialog = NotesDialog.RENAME to it } else NotesColumn(
                    tr("notes.pages"),
                    onAdd = section?.takeIf { filtered == null }?.let { { createType = NOTE_PAGE_TYPE; name.value = ""; dialog = NotesDialog.CREATE to null } },
                    reorderState,
                ) {
                    val shown = filtered?.map { it.page } ?: pages
                    val ids = shown.map { it.id }
                    shown.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = reorderState.itemModifier(item.id).notesReorderHighlight(reorderState, item.id)) {
                            // The drag handle reorders within the shown section through
                            // `reorder(section, ids)`.
                            if (filtered == null) NotesReorderHandle(item.id, ids, reorderState, reorder(section, ids))
                            Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                // `NotesPageCardContent` returns the card's content, which is
                                // called at once in the card's scope.
                                NotesPageCardContent(
                                    desktop = true,
                                    enabled = !busy.value,
                                    onOpen = { open(item) },
                                    page = item,
                                    onManage = { dialog = NotesDialog.RENAME to item },
                                    active = item.id == page?.id,
                                    previewLines = zoom.intValue.coerceAtLeast(1),
                                    image = tr("notes.image"),
                                    due = due,
                                    now = now,
                                )(this)
                            }
                        }
                    }
                }
            }
            val opened = edit.value
            // The editor shows only at zoom 3 and only while a page is open.
            if (zoom.intValue >= 3 && opened != null) {
                Column(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(opened.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        NotesItemMenu(opened) { dialog = it to opened }
                        TextButton(
                            enabled = !copying.value,
                            onClick = {
                                val link = notePageLink(opened) ?: return@TextButton
                                copying.value = true
                                scope.launch { copyNoteLink(opened, link, linkCopied, linkCopyFailed, copying) }
                            },
                        ) { Text(tr(if (linkCopied.value) "notes.link_copied" else "notes.copy_link")) }
                        TextButton(
                            enabled = !copying.value,
                            onClick = {
                                copying.value = true
                                scope.launch { copyPageToClipboard(opened, i18n.text("notes.image"), i18n, writingEditor, pageCopied, errorState, copying) }
                            },
                        ) { Text(tr(if (pageCopied.value) "notes.page_copied" else "notes.copy_page")) }
                    }
                    // A page changed here and on the server: the user keeps this version or takes the server's.
                    conflicts.value.firstOrNull { it.id == opened.id }?.let { record ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(tr("notes.sync_conflict"), color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                            /**
                             * Keeping this device's version or taking the server's both save the
                             * editor first, then reload the whole tree and its conflicts.
                             */
                            TextButton(enabled = !busy.value, onClick = {
                                launchNotes {
                                    resolveRecordAfterAutosave(record, writingEditor, i18n, repo, writingPageId, busy, edit, documents)
                                    notesReload(repo, documents, bookId, sectionId, pageId, writingPageId, edit, writingBaseline, hasLocal, conflicts)
                                }
                            }) { Text(tr("notes.keep_local")) }
                            TextButton(enabled = !busy.value, onClick = {
                                launchNotes {
                                    resolveRecordForcedAfterAutosave(record, writingEditor, i18n, repo, writingPageId, busy, edit, documents)
                                    notesReload(repo, documents, bookId, sectionId, pageId, writingPageId, edit, writingBaseline, hasLocal, conflicts)
                                }
                            }) { Text(tr("notes.use_remote")) }
                        }
                    }
                    // The link-copy failure stays visible until `copyNoteLink` resets the flag.
                    if (linkCopyFailed.value) Text(tr("notes.copy_failed"), color = MaterialTheme.colorScheme.error)
                    NotesTextEditor(
                        opened,
                        enabled = !busy.value,
                        onChange = { elements ->
                            edit.value?.let { current ->
                                val changed = current.copy(elements = elements)
                                // Each edit updates the open copy and is queued in the repository;
                                // `awaitAutosave` later flushes the queue.
                                edit.value = changed
                                repo.value?.enqueue(changed)
                            }
                        },
                        onError = { error = it },
                        modifier = Modifier.fillMaxSize(),
                        clipboardSource = writingEditor,
                    )
                }
            }
        }
    }

    // The dialogs are drawn after the main layout, and only while one is selected.
    val current = dialog ?: return
    val target = current.second
    when (current.first) {
        NotesDialog.CREATE, NotesDialog.RENAME -> NotesNameDialog(
            title = tr(if (current.first == NotesDialog.RENAME) "notes.rename" else when (createType) {
                NOTEBOOK_TYPE -> "notes.new_book"
                NOTE_SECTION_TYPE -> "notes.new_section"
                else -> "notes.new_page"
            }),
            initial = target?.title.orEmpty(),
            checklist = newPageChecklist.takeIf { current.first == NotesDialog.CREATE && createType == NOTE_PAGE_TYPE },
            onDismiss = { dialog = null },
            onConfirm = { value ->
                dialog = null
                name.value = value
                if (target != null) launchNotes {
                    // Renaming saves the editor first; the documents are then read again so the
                    // new title shows.
                    renameNote(target, value, writingEditor, i18n, repo, writingPageId, busy, edit, documents)
                    documents.value = repo.value!!.documents()
                } else launchNotes {
                    // A new section or page goes into the notebook and section on screen, which
                    // may differ from stale ids in the state.
                    if (createType != NOTEBOOK_TYPE) {
                        bookId.value = book?.id.orEmpty()
                        sectionId.value = section?.id.orEmpty()
                    }
                    notesCreateItem(
                        createType, firstSection, writingEditor, i18n, repo, writingPageId, busy, edit, documents, name,
                        bookId, sectionId, zoom, pageFilter, readingOverview, pageId, newPageChecklist,
                    )
                    documents.value = repo.value!!.documents()
                }
            },
        )
        NotesDialog.MOVE -> {
            // A page can move to any section outside its own, in any notebook; a section can move
            // to any other notebook; a notebook has nowhere to go, and its menu hides Move.
            val destinations = when (target?.type) {
                NOTE_PAGE_TYPE -> all.filter { it.type == NOTE_SECTION_TYPE && it.id != target.parent }
                NOTE_SECTION_TYPE -> all.filter { it.type == NOTEBOOK_TYPE && it.id != target.parent }
                else -> emptyList()
            }
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {},
                dismissButton = { TextButton({ dialog = null }) { Text(tr("common.cancel")) } },
                title = { Text(tr("notes.move")) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        destinations.forEach { destination ->
                            val path = all.firstOrNull { it.id == destination.parent }?.let { "${it.title} › " }.orEmpty()
                            TextButton({
                                dialog = null
                                launchNotes {
                                    moveNote(
                                        target!!, destination, writingEditor, i18n, repo, writingPageId, busy, edit, documents,
                                        bookId, sectionId, zoom, pageFilter, readingOverview, pageId,
                                    )
                                    documents.value = repo.value!!.documents()
                                }
                            }) { Text(path + destination.title) }
                        }
                    }
                },
            )
        }
        NotesDialog.REMINDER -> NotesReminderDialog(
            target!!,
            noteReminderAccountChoices(reminderAccounts, listOf(target.reminderAccount), i18n),
            target.reminderAccount.ifEmpty { rememberedAccount.takeIf { it in reminderAccounts } ?: reminderAccounts.keys.firstOrNull().orEmpty() },
            onDismiss = { dialog = null },
        ) { stamp, isTask, account ->
            dialog = null
            setReminder(target, stamp, isTask, account)
        }
        NotesDialog.DELETE -> {
            // The page or item with all its descendants; their number is shown in the confirmation
            // and their ids are passed to the delete.
            val subtree = remember(target, all) { target?.let { notesSubtree(all, it.id) }.orEmpty() }
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    TextButton({
                        dialog = null
                        launchNotes {
                            deleteNoteTree(target!!, subtree.map { it.id }.toSet(), writingEditor, i18n, repo, writingPageId, busy, edit, documents, deleteId)
                            documents.value = repo.value!!.documents()
                            // A target id left in `deleteId` means the delete did not match the
                            // stored tree; the marker is cleared and an error is shown.
                            if (deleteId.value == target.id) {
                                deleteId.value = null
                                error = i18n.text("notes.delete_changed")
                            }
                        }
                    }) { Text(tr("common.delete")) }
                },
                dismissButton = { TextButton({ dialog = null }) { Text(tr("common.cancel")) } },
                title = { Text(tr("common.delete")) },
                text = { Text(tr("notes.delete_confirm", "title" to target?.title, "count" to subtree.size)) },
            )
        }
    }
}

// The filtered pages of every book as cards (ItemContent), each captioned with its section and, for a page of
// another book, its book.
@Composable
private fun NotesFilteredPages(
    paths: List<NotesPagePath>,
    bookId: String?,
    selectedId: String?,
    previewLines: Int,
    enabled: Boolean,
    due: Set<String>,
    now: Long,
    onOpen: (NoteDocument) -> Unit,
    onManage: (NoteDocument) -> Unit,
) {
    // Every card is captioned with its section; the notebook is named only for pages outside the
    // shown notebook.
    val captions = paths.associate { it.page.id to NotesCardCaptions(it.section.title, it.book.title.takeIf { _ -> it.book.id != bookId }) }
    // Each card's height grows with its preview lines: 56 + 18 × lines dp, for example 110 dp for
    // 3 lines.
    val item = ItemContent(paths.map { it.page }, selectedId.orEmpty(), captions, (56 + 18 * previewLines).dp, true, enabled, onOpen, onManage,
        previewLines, tr("notes.image"), due, now)
    Column(Modifier.width(250.dp).fillMaxHeight().padding(8.dp)) {
        Row(Modifier.heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) { Text(tr("notes.pages"), fontWeight = FontWeight.SemiBold) }
        LazyVerticalGrid(GridCells.Fixed(1), Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Every grid cell draws the card at its index from the shared `ItemContent`.
            items(paths.size) { index -> with(item) { invoke(index) } }
        }
    }
}

/**
 * A fixed-width, scrollable column with a title, an optional "+" button and, when a reorder state
 * is given, drag scrolling and drag highlighting.
 */
@Composable
private fun NotesColumn(title: String, onAdd: (() -> Unit)?, reorderState: NotesReorderState? = null, content: @Composable () -> Unit) {
    val scroll = rememberScrollState()
    // With a reorder state, the column scrolls while an item is dragged near its edge.
    if (reorderState != null) NotesReorderScroll(reorderState, scroll)
    Column(Modifier.width(250.dp).fillMaxHeight().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (onAdd != null) TextButton(onAdd) { Text("+") }
        }
        Column(Modifier.fillMaxSize().then(reorderState?.viewportModifier() ?: Modifier).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(2.dp)) { content() }
    }
}

/**
 * One row of the notebook or section column: it is highlighted when selected, can be dragged when
 * reordering is possible, and has the item menu.
 */
@Composable
private fun NotesTreeRow(
    item: NoteDocument,
    selected: Boolean,
    reorderState: NotesReorderState?,
    ids: List<String>,
    parent: NoteDocument?,
    onOpen: () -> Unit,
    onDialog: (NotesDialog) -> Unit,
    onDrop: () -> (String, String) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .then(reorderState?.let { it.itemModifier(item.id).notesReorderHighlight(it, item.id) } ?: Modifier)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface),
    ) {
        // Notebooks have no reorder state or parent, so only sections get a drag handle.
        if (reorderState != null && parent != null) NotesReorderHandle(item.id, ids, reorderState, onDrop())
        // A primary click opens the item; a secondary click or a long press opens the rename
        // dialog.
        Box(Modifier.weight(1f).notesItemActions(true, true, onOpen) { onDialog(NotesDialog.RENAME) }.padding(8.dp)) {
            Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        NotesItemMenu(item, onDialog)
    }
}

/**
 * The item's "⋯" menu: rename and delete for every item, Move except for notebooks, and a reminder
 * only for pages.
 */
@Composable
private fun NotesItemMenu(item: NoteDocument, onDialog: (NotesDialog) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text("⋯") }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(text = { Text(tr("notes.rename")) }, onClick = { open = false; onDialog(NotesDialog.RENAME) })
            if (item.type != NOTEBOOK_TYPE) {
                DropdownMenuItem(text = { Text(tr("notes.move")) }, onClick = { open = false; onDialog(NotesDialog.MOVE) })
            }
            if (item.type == NOTE_PAGE_TYPE) {
                DropdownMenuItem(text = { Text(tr("notes.reminder")) }, onClick = { open = false; onDialog(NotesDialog.REMINDER) })
            }
            DropdownMenuItem(text = { Text(tr("common.delete")) }, onClick = { open = false; onDialog(NotesDialog.DELETE) })
        }
    }
}

/** A page's reminder: its date and time ("yyyy-MM-dd HH:mm", blank for an undated task), task, account; or off. */
@Composable
private fun NotesReminderDialog(
    page: NoteDocument,
    accounts: Map<String, String>,
    initialAccount: String,
    onDismiss: () -> Unit,
    onSave: (Long, Boolean, String) -> Unit,
) {
    var text by remember { mutableStateOf(formatNotesReminder(page.reminder)) }
    var task by remember { mutableStateOf(page.task != null) }
    var account by remember { mutableStateOf(initialAccount) }
    var choosing by remember { mutableStateOf(false) }
    // Text that cannot be parsed gives a null stamp, which marks the field as an error and
    // disables Save.
    val stamp = runCatching { parseNotesReminder(text) }.getOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ onSave(stamp!!, task, account) }, enabled = stamp != null && (stamp > 0L || task)) { Text(tr("common.save")) }
        },
        dismissButton = {
            Row {
                // Off appears only when the page has a reminder or a task, and saves a zero stamp,
                // no task and no account.
                if (page.reminder > 0L || page.task != null) TextButton({ onSave(0L, false, "") }) { Text(tr("notes.reminder_off")) }
                TextButton(onDismiss) { Text(tr("common.cancel")) }
            }
        },
        title = { Text(tr("notes.reminder")) },
        text = {
            Column {
                OutlinedTextField(text, { text = it }, label = { Text(tr("notes.reminder_time")) }, singleLine = true, isError = stamp == null)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(task, { task = it })
                    Text(tr("notes.reminder_task"))
                }
                if (accounts.isNotEmpty()) Box {
                    // Shows the chosen account's label, or the assignment prompt while the chosen
                    // key is not in `accounts`.
                    TextButton({ choosing = true }) { Text(accounts[account] ?: tr("settings.notes_account_assignment")) }
                    DropdownMenu(choosing, { choosing = false }) {
                        accounts.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { choosing = false; account = key })
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun NotesNameDialog(
    title: String,
    initial: String,
    checklist: MutableState<Boolean>?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without a key, so `initial` is read only when the dialog first appears.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(value.trim()) }, enabled = value.isNotBlank()) { Text(tr("common.save")) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("common.cancel")) } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value, { value = it }, label = { Text(tr("notes.name")) }, singleLine = true)
                // The checkbox writes straight into the caller's state, which keeps the checklist
                // choice for the new page.
                if (checklist != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checklist.value, { checklist.value = it })
                        Text(tr("notes.new_checklist"))
                    }
                }
            }
        },
    )
}
