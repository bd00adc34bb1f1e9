/*
 * Stores note books, sections and pages of one scope in a CollectionStore and decides how edits
 * are written. Saves from the editor go into a queue. One background writer drains it, merges
 * autosaves and calls persistLocked under the shared mutex. Rename, move, reorder, delete and
 * reminder changes take that mutex directly. persistLocked uses the written map of editor
 * baselines to overwrite, merge or keep a conflict. Writes post to a conflated sync signal, which,
 * with autoSync outside the "local" scope, starts a delayed synchronization.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Records are stored and kept enabled exactly when scope is not "local"; in that scope no
 * automatic sync loop starts.
 */
class NotesRepository(
    val scope: String,
    internal val store: CollectionStore,
    autoSync: Boolean = false,
) {
    /**
     * Guards each read-decide-write against the store and written; Mutex is not reentrant, so code
     * holding it must not call flush, save or persist.
     */
    internal val mutex = Mutex()
    // Per note: the baseline the editor saved against and the payload written for it.
    private val written = mutableMapOf<String, Pair<String?, String>>()
    /**
     * Keyed by type and id; resolve drops a note's entry.
     */
    internal val attemptedUploads = mutableMapOf<Pair<String, String>, CollectionRecord>()
    /**
     * A null done marks an autosave; a non-null done is awaited by save, or by flush when note is
     * null.
     */
    private data class Save(val note: NoteDocument?, val done: CompletableDeferred<Unit>?)
    /**
     * Unlimited capacity lets enqueue's trySend succeed without suspending while the channel is
     * open.
     */
    private val pending = Channel<Save>(Channel.UNLIMITED)
    /**
     * Set by a failed persist and reset only by a later successful one, so flush reports the most
     * recent write, not its own marker.
     */
    val saveError = MutableStateFlow<String?>(null)
    /**
     * Cleared only after synchronize returns without throwing.
     */
    val syncError = MutableStateFlow<String?>(null)
    /**
     * Conflated, so many writes before the sync loop reads collapse into one signal.
     */
    private val syncSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * SupervisorJob keeps a failing child from cancelling the writer or the sync loop.
     */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        if (autoSync && scope != "local") writer.launch {
            val cloud = defaultMorgaCloudController()
            for (signal in syncSignals) {
                delay(2_000)
                // Signals arriving during the two-second wait are dropped, so a burst of edits
                // leads to one synchronization run.
                while (syncSignals.tryReceive().isSuccess) Unit
                // Failures are only reported through syncError; the loop then waits for the next
                // signal.
                retryNoteSynchronization(
                    NotesRepositoryVaultCheck(cloud, this@NotesRepository),
                    NotesRepositorySyncNotes(cloud, this@NotesRepository),
                    { syncError.value = it.message },
                )
            }
        }
        // A single consumer persists queued saves in order. Consecutive autosaves of
        // the same note are coalesced; explicit saves and flushes wait for their entry.
        writer.launch {
            var next: Save? = null
            while (true) {
                // An entry that ended merging is handled before reading the channel again, keeping
                // queue order; a closed channel ends the loop.
                val received = next ?: pending.receiveCatching().getOrNull() ?: break
                next = null
                var latest = received
                if (latest.done == null) {
                    // Example: autosaves A1 and A2 of note A, then B1, queued within the 150 ms
                    // persist only A2; B1 becomes next and waits its own 150 ms.
                    delay(150)
                    while (true) {
                        val newer = pending.tryReceive().getOrNull() ?: break
                        // Only another autosave of the same note replaces latest; anything else
                        // stops the scan, so no autosave passes an awaited save or flush.
                        if (
                            newer.done == null &&
                            newer.note?.id == latest.note?.id
                        ) {
                            latest = newer
                        } else {
                            next = newer
                            break
                        }
                    }
                }
                try {
                    latest.note?.let {
                        // The autosave flag, true only for enqueued entries, enables the baseline
                        // merge and conflict preservation in persistLocked.
                        persist(it, latest.done == null)
                        saveError.value = null
                    }
                    // A flush marker has no note and completes here once every earlier entry was
                    // handled.
                    latest.done?.complete(Unit)
                } catch (error: Exception) {
                    saveError.value = error.message
                    // save rethrows this through await; enqueue callers only see saveError.
                    latest.done?.completeExceptionally(error)
                }
            }
        }
    }

    private val synchronizer = CollectionSynchronizer(
        NotesRepositorySynchronizer(this),
        NOTE_TYPES,
        groupForPush = uploadGroupsFunction,
    )

    // Queues an autosave without waiting; the writer keeps only the newest queued
    // version per note.
    fun enqueue(note: NoteDocument) {
        // check throws IllegalStateException if the entry cannot be queued.
        check(pending.trySend(Save(note, null)).isSuccess)
    }

    /**
     * Suspends until the writer has tried this note; a persist failure is rethrown here.
     */
    suspend fun save(note: NoteDocument) {
        val done = CompletableDeferred<Unit>()
        pending.send(Save(note, done))
        done.await()
    }
    /**
     * The marker queues behind every earlier entry, so its completion means they were tried;
     * returns false if the last attempted persist failed.
     */
    suspend fun flush(): Boolean { val done = CompletableDeferred<Unit>(); pending.send(Save(null, done)); done.await(); return saveError.value == null }

    suspend fun synchronize(
        transport: CollectionTransport,
    ) = withContext(Dispatchers.Default) {
        // If this throws, syncError keeps its old value.
        val result = synchronizer.synchronize(NotesRepositorySyncTransport(transport, this@NotesRepository))
        syncError.value = null
        result
    }

    suspend fun records() = withContext(Dispatchers.Default) {
        // Includes deleted records; callers filter them where needed.
        store.snapshot().records.filter { it.type in NOTE_TYPES }
    }
    suspend fun documents() = workspaceSnapshot().documents

    internal suspend fun workspaceSnapshot() = withContext(Dispatchers.Default) {
        val records = records()
        val documents = records.filterNot(CollectionRecord::deleted)
            .map { NotesCodec.decode(it.type, it.id, it.payload) }
            .sortedWith(compareBy(NoteDocument::type).thenBy(NoteDocument::id))
        // The conflict list may contain deleted records.
        NotesWorkspaceSnapshot(documents, records.filter { it.conflict != null })
    }

    /**
     * Uses the index snapshot when the store is a NotesImageStore, allows image references, and
     * blanks every element's richText in the result.
     */
    internal suspend fun reminderDocuments() = withContext(Dispatchers.Default) {
        ((store as? NotesImageStore)?.indexSnapshot() ?: store.snapshot()).records.asSequence()
            .filter { !it.deleted && it.type in NOTE_TYPES }
            .map { record ->
                val document = NotesCodec.decode(record.type, record.id, record.payload, allowImageReferences = true)
                document.copy(elements = document.elements.map { it.copy(richText = "") })
            }
            .sortedWith(compareBy(NoteDocument::type).thenBy(NoteDocument::id))
            .toList()
    }

    /**
     * Writes as a non-autosave, so persistLocked throws instead of preserving a conflict.
     */
    suspend fun rename(id: String, title: String) = withContext(Dispatchers.Default) {
        mutex.withLock {
            val document = documents().firstOrNull { it.id == id }
                ?: error("Die Notiz wurde inzwischen entfernt.")
            persistLocked(document.copy(title = title.trim()))
        }
    }

    internal suspend fun turnOffReminder(key: NotesReminderKey) = withContext(Dispatchers.Default) {
        // Pending edits must be persisted before the reminder is changed.
        check(flush()) { "Pending note edits could not be saved." }
        // flush ran before taking the mutex because the writer's persist needs the same mutex and
        // would otherwise never finish.
        mutex.withLock {
            val record = records().firstOrNull {
                it.type == "notes.page" && it.id == key.pageId && !it.deleted
            } ?: return@withLock false
            check(record.conflict == null) { "Resolve the note conflict before changing its reminder." }
            val document = NotesCodec.decode(record.type, record.id, record.payload)
            val updated = document.withReminderOff(key) ?: return@withLock false
            // Captured before writing: kept only if the editor's last written payload is the
            // stored one.
            val unchangedEditor = written[key.pageId]?.takeIf { it.second == record.payload }
            persistLocked(updated)
            // Overwrites what persistLocked stored, keeping the editor's baseline with the new
            // payload, so its next autosave still finds the stored payload known.
            unchangedEditor?.let { written[key.pageId] = it.first to NotesCodec.encode(updated) }
            true
        }
    }

    internal suspend fun reorderChildren(
        parentId: String,
        sourceId: String,
        targetId: String,
        expected: List<String>,
    ) = withContext(Dispatchers.Default) {
        mutex.withLock {
            if (sourceId == targetId) return@withLock
            val documents = documents()
            val parent = documents.firstOrNull { it.id == parentId }
                ?: error("Die Notiz wurde inzwischen entfernt.")
            val childType = when (parent.type) {
                "notes.book" -> "notes.section"
                "notes.section" -> "notes.page"
                else -> error("Blätter haben keine untergeordneten Notizen.")
            }
            val children = orderedNoteChildren(documents, parent, childType).map { it.id }
            // expected is the order the caller saw; any difference throws so a stale drag is not
            // applied.
            require(children == expected && sourceId in children && targetId in children) {
                "Die Reihenfolge hat sich inzwischen geändert. Bitte erneut sortieren."
            }
            val reordered = children.toMutableList()
            // Example: [a, b, c] moving a onto c gives destination 2, [b, c] after removal, then
            // [b, c, a]; moving c onto a gives [c, a, b].
            val destination = reordered.indexOf(targetId)
            reordered.remove(sourceId)
            reordered.add(destination, sourceId)
            persistLocked(parent.copy(childOrder = reordered))
        }
    }

    /**
     * Writes the new parent with store.edit, since persistLocked refuses parent changes for
     * existing notes.
     */
    internal suspend fun move(id: String, fromParent: String, toParent: String) = withContext(Dispatchers.Default) {
        mutex.withLock {
            val records = records().filterNot(CollectionRecord::deleted).associateBy(CollectionRecord::id)
            val existing = records[id] ?: error("Die Notiz wurde inzwischen entfernt.")
            val expectedParentType = when (existing.type) {
                "notes.section" -> "notes.book"
                "notes.page" -> "notes.section"
                else -> error("Nur Blätter und Bereiche können verschoben werden.")
            }
            check(
                records[toParent]?.let { it.type == expectedParentType && it.conflict == null } == true,
            ) { "Das Ziel ist nicht mehr verfügbar." }

            // For a page, the target section's book must also exist without a conflict.
            if (expectedParentType == "notes.section") {
                val section = NotesCodec.decode(records.getValue(toParent).type, toParent, records.getValue(toParent).payload)
                require(section.parent?.let { records[it] }?.let {
                    it.type == "notes.book" && it.conflict == null
                } == true) { "Das Zielnotizbuch ist nicht mehr verfügbar." }
            }
            require(existing.conflict == null) { "Bitte zuerst den Synchronisationskonflikt auflösen." }
            val note = NotesCodec.decode(existing.type, id, existing.payload)
            // Nothing to do if the note already sits under the target.
            if (note.parent != toParent) {
                // fromParent is the expected current parent; a note moved meanwhile throws.
                require(note.parent == fromParent) { "Die Notiz wurde inzwischen verschoben. Bitte erneut auswählen." }
                val moved = note.copy(parent = toParent)
                val encoded = NotesCodec.encode(moved)
                val updated = store.edit(note.type, id, encoded)!!
                if (updated.enabled != (scope != "local")) {
                    store.enable(note.type, setOf(id), scope != "local")
                }
                // Later autosaves from an open editor are matched only against their baseline, and
                // persistLocked's merge keeps the stored parent.
                written.remove(id)
                syncSignals.trySend(Unit)
                scheduleNotesReminders(scope)
            }
        }
    }

    // Apply the exact visible subtree only if it still matches the confirmed IDs.
    suspend fun deleteSubtree(id: String, confirmedIds: Set<String>) = withContext(Dispatchers.Default) {
        mutex.withLock {
            val records = records()
            val documents = records.filterNot(CollectionRecord::deleted)
                .map { NotesCodec.decode(it.type, it.id, it.payload) }
            val subtree = notesSubtree(documents, id)
            // An empty subtree counts as success; a subtree differing from confirmedIds returns
            // false without deleting.
            if (subtree.isEmpty()) return@withLock true
            val ids = subtree.mapTo(mutableSetOf(), NoteDocument::id)
            if (ids != confirmedIds) return@withLock false
            require(records.none { it.id in confirmedIds && it.conflict != null }) {
                "Bitte zuerst den Synchronisationskonflikt auflösen."
            }
            // All records are marked in one store call.
            store.markDeleted(subtree.mapTo(mutableSetOf()) { it.type to it.id })
            confirmedIds.forEach(written::remove)
            syncSignals.trySend(Unit)
            scheduleNotesReminders(scope)
            true
        }
    }

    /**
     * records() includes deleted notes, so a deleted book or section still prevents the starter
     * one.
     */
    suspend fun ensureStarterNotebook() = mutex.withLock {
        val before = records()
        val book = before.firstOrNull { it.type == "notes.book" }
        insertNotebookStructure(buildList {
            if (book == null) add(NoteDocument("07df703e-051c-43a2-bcb5-5fe61303a79b", "notes.book", "", "Notizbuch"))
            // The section needs no section record at all, plus either a book being created now or
            // the first book found being the undeleted starter book; its parent is always the
            // fixed starter book id.
            if (
                (book == null || book.id == "07df703e-051c-43a2-bcb5-5fe61303a79b" && !book.deleted) &&
                before.none { it.type == "notes.section" }
            ) add(
                NoteDocument(
                    "39e3fb7b-0d61-4e4d-8e7a-ae0ac90e6eb8",
                    "notes.section",
                    "07df703e-051c-43a2-bcb5-5fe61303a79b",
                    "Bereich 1",
                ),
            )
        })
    }

    /**
     * Returns the new first section, not the book.
     */
    suspend fun createNotebook(title: String, firstSectionTitle: String): NoteDocument = withContext(Dispatchers.Default) {
        mutex.withLock {
            val book = NoteDocument(newCalendarRecordId(), "notes.book", "", title.trim())
            val section = NoteDocument(
                newCalendarRecordId(),
                "notes.section",
                book.id,
                firstSectionTitle.trim(),
            )
            insertNotebookStructure(listOf(book, section))
            section
        }
    }

    // Inserts the new notebook records in one store call and signals a sync.
    private suspend fun insertNotebookStructure(notes: List<NoteDocument>) {
        if (notes.isEmpty()) return
        store.insertNew(notes.map { document ->
            val payload = NotesCodec.encode(document)
            // The result is discarded; a payload the codec cannot read back throws before anything
            // is inserted.
            NotesCodec.decode(document.type, document.id, payload)
            CollectionRecord(document.type, document.id, payload, enabled = scope != "local")
        })
        syncSignals.trySend(Unit)
    }

    /**
     * persistLocked expects its caller to hold the mutex already.
     */
    private suspend fun persist(note: NoteDocument, autosave: Boolean) = mutex.withLock { persistLocked(note, autosave) }
    private suspend fun persistLocked(
        note: NoteDocument,
        autosave: Boolean = false,
    ) {
        // A deleted record with the same id is found too, and its type must still match.
        val records = records()
        val existing = records.firstOrNull { it.id == note.id }
        require(existing == null || existing.type == note.type) { "Notizzuordnung darf nicht geändert werden." }
        val currentDocument = existing?.let { NotesCodec.decode(it.type, note.id, it.payload) }
        // Payload this repository last wrote for the same editor baseline.
        val ownPayload = written[note.id]?.takeIf { it.first == note.baseline }?.second
        // The editor's baseline itself also counts as a known payload.
        val ownPayloads = listOfNotNull(note.baseline, ownPayload)
        // The merge baseline applies only to autosaves of existing, undeleted pages.
        val base = note.baseline
            ?.takeIf { autosave && note.type == "notes.page" && existing != null && !existing.deleted }
            ?.let { NotesCodec.decode(note.type, note.id, it) }
        // With an editor baseline, a concurrent move or title change of the stored
        // note is kept instead of being overwritten by the autosave.
        val parentIntentIsUnambiguous = base != null && currentDocument != null && currentDocument.parent != note.parent
        // Example: baseline title "A", stored "B" from a rename elsewhere; an editor still at "A"
        // keeps "B", one that typed "C" writes "C".
        val titleIntentIsUnambiguous = base != null &&
            currentDocument != null &&
            currentDocument.title != base.title &&
            (note.title == base.title || note.title == currentDocument.title)
        val reminderIntent = if (base != null && currentDocument != null) {
            note.followUnchangedReminderDates(base, currentDocument)
        } else note
        val document = if (currentDocument == null) {
            reminderIntent
        } else {
            reminderIntent.copy(
                parent = if (parentIntentIsUnambiguous) currentDocument.parent else note.parent,
                title = if (titleIntentIsUnambiguous) currentDocument.title else note.title,
            )
        }
        val payload = NotesCodec.encode(document)
        NotesCodec.decode(document.type, document.id, payload)
        // Sections and pages need an existing parent of the expected type.
        if (note.type != "notes.book") {
            val expectedParentType = if (note.type == "notes.section") {
                "notes.book"
            } else "notes.section"
            // Books skip this check.
            require(
                records.any {
                    it.id == document.parent && it.type == expectedParentType && !it.deleted
                },
            ) { "Übergeordnetes Element fehlt." }
        }
        // An identical undeleted record returns early: written is not updated and no sync or
        // reminder scheduling happens.
        if (existing?.deleted == false && existing.payload == payload) return
        // An existing note keeps its parent.
        if (existing != null) {
            // A merged autosave already copied the stored parent, so this passes for it.
            require(currentDocument?.parent == document.parent) {
                "Notizzuordnung darf nicht geändert werden."
            }
        }
        // The stored payload may be overwritten if it is one this editor knows,
        // also after applying the reminder, parent and title merge to it.
        val canAutomaticallyOverwrite = existing == null ||
            existing.payload in ownPayloads ||
            base != null && ownPayloads.any { knownPayload ->
                val oldDocument = NotesCodec.decode(note.type, note.id, knownPayload)
                val reminderDocument = oldDocument.followUnchangedReminderDates(
                    base,
                    currentDocument!!,
                    note,
                )
                val preservedDocument = reminderDocument.copy(
                    parent = if (parentIntentIsUnambiguous) document.parent else oldDocument.parent,
                    title = if (titleIntentIsUnambiguous) document.title else oldDocument.title,
                )
                NotesCodec.encode(preservedDocument) == existing.payload
            }
        // Otherwise an autosave is kept as a conflict; anything else is rejected.
        val saved = when {
            existing == null || existing.conflict == null && canAutomaticallyOverwrite && !existing.deleted ->
                store.edit(note.type, note.id, payload)!!
            // Only autosaves fall back to preserveConflict, and only with revision above zero or
            // an existing conflict, unless the record is deleted and dirty; explicit saves throw
            // instead.
            autosave && (existing.revision > 0 || existing.conflict != null) &&
                (!existing.deleted || !existing.dirty) ->
                store.preserveConflict(note.type, note.id, payload)!!
            else -> throw IllegalArgumentException("Das Blatt wurde inzwischen geändert. Deine Eingabe bleibt geöffnet. Bitte die aktuelle Fassung neu laden und vergleichen.")
        }
        // Stores the returned payload under the editor's baseline, so the next autosave with that
        // baseline may overwrite it.
        written[note.id] = note.baseline to saved.payload
        if (saved.enabled != (scope != "local")) {
            store.enable(note.type, setOf(note.id), scope != "local")
        }
        scheduleNotesReminders(scope)
        syncSignals.trySend(Unit)
    }

    /**
     * Forgets the note's written entry and upload attempt; only keeping the local version signals
     * a sync.
     */
    suspend fun resolve(record: CollectionRecord, useRemote: Boolean) = mutex.withLock {
        store.resolve(record.type, record.id, useRemote)
        written.remove(record.id)
        attemptedUploads.remove(record.type to record.id)
        if (!useRemote) syncSignals.trySend(Unit)
        scheduleNotesReminders(scope)
    }

    suspend fun adoptLocal() {
        // Copies the local notes into this scope, parents first. A note that
        // already exists here with other content stops the adoption.
        require(scope != "local")
        val source = defaultNotesRepository()
        // Flushing the source first includes its queued autosaves in the copy.
        require(source.flush()) { "Lokale Notizen konnten noch nicht vollständig gespeichert werden." }
        val local = source.records().filterNot(CollectionRecord::deleted)
        // Books, then sections, then pages, because persistLocked requires an existing parent.
        for (type in listOf("notes.book", "notes.section", "notes.page")) for (record in local.filter { it.type == type }) {
            val target = records().firstOrNull { it.id == record.id }
            require(target == null || !target.deleted && target.payload == record.payload) { "Notiz wurde bereits abweichend übernommen." }
            // save goes through the writer queue, which takes the mutex; this method does not hold
            // it.
            save(NotesCodec.decode(type, record.id, record.payload))
        }
        // Rewrite the local records once all notes have been copied.
        local.forEach { record ->
            source.store.edit(record.type, record.id, record.payload)
        }

        // Reminders for the source scope are rescheduled only when something was copied.
        if (local.isNotEmpty()) scheduleNotesReminders(source.scope)
    }
}
