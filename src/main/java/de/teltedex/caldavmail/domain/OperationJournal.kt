/*
 * Suspending store of journal entries: list pending ones, save one, remove by id.
 */
package de.teltedex.caldavmail.domain

interface OperationJournal {
    suspend fun pendingEntries(): List<JournalEntry>
    suspend fun save(entry: JournalEntry)
    suspend fun remove(id: String)
}
