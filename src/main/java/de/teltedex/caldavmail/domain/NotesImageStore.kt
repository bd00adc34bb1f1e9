/*
 * Wraps an encrypted collection store so that note-page images live in a separate text storage.
 * Every write path (insertNew, edit, preserveConflict, receive) passes its payload through
 * externalize before delegating. Snapshot and the records returned by edit and preserveConflict
 * pass through hydrate. Both sides share only the storage key scheme "notes-image-" plus the hash,
 * and any CollectionStore call not overridden goes to the wrapped store unchanged.
 */
package de.teltedex.caldavmail.domain

import java.security.MessageDigest

/**
 * Keeps the images of note pages out of the notes collection: each embedded data URL is stored once
 * under its SHA-256 in [storage], and the page payload in [store] holds a "morga-note-image:" reference.
 * Snapshots hand out pages with their images again; [indexSnapshot] gives the stored references.
 */
internal class NotesImageStore(
    private val store: EncryptedCollectionStore,
    private val storage: SecureTextStorage,
) : CollectionStore by store {
    /**
     * Skips hydrate, so payloads keep their references and no image is read from storage.
     */
    suspend fun indexSnapshot(): CollectionSnapshot = store.snapshot()

    override suspend fun snapshot(): CollectionSnapshot {
        val snapshot = store.snapshot()
        // If any referenced image is missing from storage, hydrate throws, so the whole snapshot
        // fails.
        return snapshot.copy(records = snapshot.records.map { hydrate(it) })
    }

    override suspend fun insertNew(records: List<CollectionRecord>) {
        store.insertNew(records.map { it.copy(payload = externalize(it.type, it.id, it.payload)) })
    }

    override suspend fun edit(type: String, id: String, payload: String, deleted: Boolean): CollectionRecord =
        hydrate(store.edit(type, id, externalize(type, id, payload), deleted))

    override suspend fun preserveConflict(type: String, id: String, payload: String): CollectionRecord =
        hydrate(store.preserveConflict(type, id, externalize(type, id, payload)))

    override suspend fun receive(type: String, id: String, remote: CollectionRemote) {
        store.receive(type, id, if (remote.deleted) remote else remote.copy(payload = externalize(type, id, remote.payload)))
    }

    private suspend fun externalize(type: String, id: String, payload: String): String {
        // Only note pages that contain a data URL are decoded; all other payloads pass through
        // untouched.
        if (type != NOTE_PAGE_TYPE || !payload.contains("data:image/")) return payload
        val note = NotesCodec.decode(type, id, payload, allowImageReferences = true)
        // Identical data URLs are mapped once. For example, "data:image/png;base64,…" becomes
        // "morga-note-image:png:" followed by the 64-character hex SHA-256 of its bytes.
        val replacements = NotesImages.sources(note).filter { it.startsWith("data:image/") }.distinct().associateWith { source ->
            val hash = MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
            // Each image is written before the rewritten page reaches the store, and equal images
            // share one key.
            storage.write("notes-image-$hash", source)
            "morga-note-image:${source.substringAfter("data:image/").substringBefore(';')}:$hash"
        }
        return NotesCodec.encode(NotesImages.replace(note, replacements))
    }

    private suspend fun hydrate(type: String, id: String, payload: String): String {
        if (type != NOTE_PAGE_TYPE || !payload.contains("morga-note-image:")) return payload
        val note = NotesCodec.decode(type, id, payload, allowImageReferences = true)
        // The hash is the text after the last colon of the reference.
        val replacements = NotesImages.sources(note).filter { it.startsWith("morga-note-image:") }.distinct().associateWith { reference ->
            storage.read("notes-image-${reference.substringAfterLast(':')}") ?: error("Ein Notizbild fehlt im lokalen Speicher.")
        }
        return NotesCodec.encode(NotesImages.replace(note, replacements))
    }

    /**
     * Deleted records and deleted conflict copies keep their payload as it is.
     */
    private suspend fun hydrate(record: CollectionRecord): CollectionRecord = record.copy(
        payload = if (record.deleted) record.payload else hydrate(record.type, record.id, record.payload),
        conflict = record.conflict?.let { remote ->
            if (remote.deleted) remote else remote.copy(payload = hydrate(record.type, record.id, remote.payload))
        },
    )
}
