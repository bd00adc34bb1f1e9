/*
 * Models a three-level note tree (notebook, section, page) as records in one flat list linked by
 * parent ids, with pure functions that order children, collect subtrees, resolve page paths and
 * derive due ids and reminder entries. A process-wide map of repositories keyed by scope is filled
 * lazily by defaultNotesRepository and read by flushNotes, and each repository's store bumps
 * notesCollectionChanges whenever it changes. synchronizeNotes gates a cloud sync on the saved
 * session and then reschedules reminders, retryNoteSynchronization wraps a sync with growing
 * delays, and noteUploadGroups batches unsynced records so a new notebook is sent with one new
 * section.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

const val NOTEBOOK_TYPE = "notes.book"

const val NOTE_SECTION_TYPE = "notes.section"

const val NOTE_PAGE_TYPE = "notes.page"

val NOTE_TYPES = setOf(NOTEBOOK_TYPE, NOTE_SECTION_TYPE, NOTE_PAGE_TYPE)

private const val STARTER_NOTEBOOK_ID = "07df703e-051c-43a2-bcb5-5fe61303a79b"

private const val STARTER_SECTION_ID = "39e3fb7b-0d61-4e4d-8e7a-ae0ac90e6eb8"

/**
 * Holds one repository per scope; it is replaced as a whole map by compare-and-set, never changed
 * in place, so readers always see a consistent snapshot.
 */
private val notesRepositories = MutableStateFlow<Map<String, NotesRepository>>(emptyMap())

/**
 * Revision counter that only grows; each change reported by a repository's encrypted store adds
 * one.
 */
val notesCollectionChanges = MutableStateFlow(0L)

fun orderedNoteChildren(
    documents: List<NoteDocument>,
    parent: NoteDocument?,
    type: String,
): List<NoteDocument> {
    // With no parent there are no children, so a missing parent yields an empty list.
    parent ?: return emptyList()
    // Maps each child id to its position in the parent's childOrder; with childOrder [b, a] and
    // children a, b, c the result is b, a, c, because unlisted ids sort last, then by lowercase
    // title, then by id.
    val order = parent.childOrder.withIndex().associate { it.value to it.index }
    return documents
        .filter { it.parent == parent.id && it.type == type }
        .sortedWith(
            compareBy(
                { order[it.id] ?: Int.MAX_VALUE },
                { it.title.lowercase() },
                { it.id },
            ),
        )
}

// Retries with a growing delay until synchronization succeeds, the caller is no longer
// active or a sign-in is required.
suspend fun retryNoteSynchronization(
    isActive: suspend () -> Boolean,
    synchronize: suspend () -> Unit,
    onFailure: (Exception) -> Unit,
    wait: suspend (Long) -> Unit = { delay(it) },
) {
    // Delays grow threefold and are capped: 5 s, 15 s, 45 s, then 120 s for every later attempt.
    var retryDelay = 5_000L
    while (true) {
        try {
            if (!isActive()) return
            synchronize()
            return
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops retrying instead of
            // reporting it as a failure.
            throw error
        } catch (error: Exception) {
            onFailure(error)
            // The failure is still reported before giving up, so the caller can prompt for
            // sign-in.
            if (error is CloudSignInRequired) return
        }
        wait(retryDelay)
        retryDelay = minOf(retryDelay * 3, 120_000L)
    }
}

// Keeps every new notebook in the same group as its first unsynced section.
// Both IDs map to the pair, so the group is emitted wherever either record appears first.
internal fun noteUploadGroups(records: List<CollectionRecord>): Sequence<List<CollectionRecord>> {
    val newBooks = records
        .filter { it.type == NOTEBOOK_TYPE && it.revision == 0L && !it.deleted }
        .associateBy { it.id }
    // Only the first new section found for each new notebook is paired; later sections of that
    // book are sent on their own.
    val sectionsByBook = records
        .filter { it.type == NOTE_SECTION_TYPE && it.revision == 0L && !it.deleted }
        .mapNotNull { section ->
            val parent = NotesCodec.decode(section.type, section.id, section.payload).parent
            if (parent in newBooks) parent to section else null
        }
        .distinctBy { it.first }
        .toMap()
    val pairsById = LinkedHashMap<String, List<CollectionRecord>>()
    for ((bookId, section) in sectionsByBook) {
        val pair = listOf(newBooks.getValue(bookId), section)
        pairsById[bookId] = pair
        pairsById[section.id] = pair
    }
    // With records [S1, B, X], where S1 is a new section of new notebook B, this yields [B, S1] at
    // S1, skips B as already sent, then yields [X].
    return sequence {
        val sent = HashSet<String>()
        records.forEach { record ->
            if (!sent.add(record.id)) return@forEach
            val group = pairsById[record.id] ?: listOf(record)
            sent += group.map { it.id }
            yield(group)
        }
    }
}

fun notesSubtree(documents: List<NoteDocument>, id: String): List<NoteDocument> {
    val target = documents.find { it.id == id } ?: return emptyList()
    // A notebook collects its sections; a page collects nothing below it, so its subtree is only
    // itself.
    val sections = when (target.type) {
        NOTEBOOK_TYPE -> documents.filter { it.type == NOTE_SECTION_TYPE && it.parent == id }
        else -> emptyList()
    }
    val sectionIds = when (target.type) {
        NOTE_SECTION_TYPE -> setOf(id)
        else -> sections.map { it.id }.toSet()
    }
    // Pages are gathered from the target section, or from every section of the target notebook;
    // the result is ordered target, sections, then pages.
    val pages = documents.filter { it.type == NOTE_PAGE_TYPE && it.parent in sectionIds }
    return listOf(target) + sections + pages
}

fun defaultNotesRepository(scope: String = "local"): NotesRepository {
    // Scope ends up inside a storage key, so it is limited to letters, digits and hyphens, up to
    // 64 characters, or the literal local.
    require(scope == "local" || scope.matches(Regex("[a-zA-Z0-9-]{1,64}")))
    while (true) {
        val current = notesRepositories.value
        current[scope]?.let { return it }
        val storage = platformSecureTextStorage()
        val store = EncryptedCollectionStore(
            storage = storage,
            key = "notes-v1-$scope",
            onChanged = { notesCollectionChanges.update { revision -> revision + 1 } },
        )
        val repository = NotesRepository(
            scope,
            NotesImageStore(store, storage),
            true,
        )
        // If another caller stored a map first, the new repository is dropped and the loop returns
        // whichever repository is now registered for this scope.
        if (notesRepositories.compareAndSet(current, current + (scope to repository))) {
            return repository
        }
    }
}

fun notesDueIds(documents: List<NoteDocument>, now: Long): Set<String> {
    val ids = documents.filter { it.type == NOTE_PAGE_TYPE && it.due(now) }
        .map(NoteDocument::id).toMutableSet()
    // Two passes lift due marks upward: the first adds each due page's section, the second adds
    // that section's notebook.
    repeat(2) {
        documents.filter { it.id in ids && it.parent.isNotEmpty() }
            .forEach { ids += it.parent }
    }
    return ids
}

fun notesPagePath(documents: List<NoteDocument>, pageId: String): NotesPagePath? {
    val page = documents.firstOrNull { it.id == pageId && it.type == NOTE_PAGE_TYPE } ?: return null
    val section = documents.firstOrNull {
        it.id == page.parent && it.type == NOTE_SECTION_TYPE
    } ?: return null
    val book = documents.firstOrNull {
        it.id == section.parent && it.type == NOTEBOOK_TYPE
    } ?: return null
    return NotesPagePath(page, section, book)
}

fun notesPagePaths(documents: List<NoteDocument>): List<NotesPagePath> {
    val books = documents.filter { it.type == NOTEBOOK_TYPE }.associateBy { it.id }
    val sections = documents.filter { it.type == NOTE_SECTION_TYPE }.associateBy { it.id }
    // A page appears only when both its section and that section's notebook exist; orphaned pages
    // are dropped.
    return documents.mapNotNull { page ->
        if (page.type != NOTE_PAGE_TYPE) return@mapNotNull null
        val section = sections[page.parent] ?: return@mapNotNull null
        val book = books[section.parent] ?: return@mapNotNull null
        NotesPagePath(page, section, book)
    }
}

fun notesReminderEntries(documents: List<NoteDocument>): List<NotesReminderEntry> =
    buildList {
        for ((page, section, book) in notesPagePaths(documents)) {
            val pathLabel = "${book.title} › ${section.title}"
            val pageReminder = page.activeAlarmReminder
            // The page's own reminder gets a key with no element id, separate from any element
            // reminders on the same page.
            if (pageReminder > 0L) {
                add(
                    NotesReminderEntry(
                        key = NotesReminderKey(page.id, null, pageReminder),
                        title = page.title,
                        path = pathLabel,
                    ),
                )
            }
            for (element in page.elements) {
                if (element.activeAlarmReminder > 0L) {
                    // Blank element text falls back to the page title alone, so entries never end
                    // with an empty suffix.
                    val text = element.text.trim()
                    add(
                        NotesReminderEntry(
                            key = NotesReminderKey(page.id, element.id, element.reminder),
                            title = if (text.isEmpty()) page.title else "${page.title} — $text",
                            path = pathLabel,
                        ),
                    )
                }
            }
        }
    }

suspend fun synchronizeNotes() {
    val cloud = defaultMorgaCloudController()
    // Each check returns quietly: no saved session, another plan, no fresh session or a locked
    // vault all skip the sync without error.
    val current = cloud.loadSavedSession() ?: return
    if (current.accountPlan != "abo") return
    val session = cloud.loadFreshSession() ?: return
    if (!cloud.isVaultUnlocked(session)) return
    val repository = defaultNotesRepository(session.userId)
    cloud.synchronizeNotes(repository)
    // Reminders are rescheduled only after the sync call returns normally; a thrown error skips
    // this step.
    scheduleNotesReminders(session.userId)
}

// Flushes every repository; returns false if any of them failed to flush.
suspend fun flushNotes(): Boolean {
    var flushed = true
    for (repository in notesRepositories.value.values) {
        // The loop keeps flushing the remaining repositories after a failure, and only
        // repositories created through defaultNotesRepository are covered.
        if (!repository.flush()) flushed = false
    }
    return flushed
}
