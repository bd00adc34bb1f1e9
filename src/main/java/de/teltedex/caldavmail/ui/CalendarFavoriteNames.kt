/*
 * Keeps favorite names per calendar id in one preferences value as alternating id/name fields.
 * save rereads the whole map, adds or drops one entry, writes it all back and then increments
 * changes so observers can reload.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CalendarFavoriteNames {
    private const val key = "calendar-favorite-names"
    /**
     * Only save takes this lock, so two saves can't overwrite each other's entries; load itself
     * stays unlocked.
     */
    private val mutex = Mutex()
    val changes = MutableStateFlow(0L)

    // Stored as a flat list of alternating id/name fields.
    suspend fun load(): Map<String, String> =
        (defaultPreferencesStore().loadUiValue(key)?.let { CollectionFields.decode(it) } ?: emptyList())
            .chunked(2)
            .mapNotNull { item -> item.getOrNull(1)?.let { item.first() to it } }
            .toMap()

    // An empty name removes the entry.
    suspend fun save(id: String, name: String) = mutex.withLock {
        val map = load()
        val value = if (name.isEmpty()) map - id else map + (id to name)
        defaultPreferencesStore().saveUiValue(key, CollectionFields.encode(*value.flatMap { listOf(it.key, it.value) }.toTypedArray()))
        changes.update { it + 1 }
    }
}
