/*
 * Keeps each account's set of source ids enabled for publication as one encoded stored value.
 * Every read and update holds one mutex, so set's read-modify-save never interleaves, and changes
 * rises only when the saved set differs.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CalendarPublicationPreferences(private val store: PreferencesStore) {
    private val mutex = Mutex()
    // Incremented each time a stored publication set actually changes.
    val changes = MutableStateFlow(0L)
    /**
     * Account ids must be 1 to 64 letters, digits or hyphens; otherwise require throws before any
     * store access.
     */
    private fun key(accountId: String): String { require(Regex("[a-zA-Z0-9-]{1,64}").matches(accountId)); return "calendar-publications-$accountId" }
    private suspend fun read(accountId: String) = store.loadUiValue(key(accountId))?.let(CollectionFields::decode)?.toSet().orEmpty()
    suspend fun enabled(accountId: String) = mutex.withLock { read(accountId) }
    suspend fun set(accountId: String, sourceId: String, enabled: Boolean): Set<String> = mutex.withLock {
        val previous = read(accountId)
        val next = if (enabled) previous + sourceId else previous - sourceId
        if (previous != next) { store.saveUiValue(key(accountId), CollectionFields.encode(*next.toTypedArray())); changes.value += 1 }
        next
    }
    /**
     * The operation runs while the non-reentrant mutex is held, so it must not call back into this
     * instance.
     */
    suspend fun ifEnabled(accountId: String, sourceId: String, operation: suspend () -> Unit) = mutex.withLock { if (sourceId in read(accountId)) operation() }
}
