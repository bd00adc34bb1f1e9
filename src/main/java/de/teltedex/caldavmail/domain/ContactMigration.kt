/*
 * Moves contact cards into a target address book under the repository's linked-source mutex: back
 * up, recheck the target, import, confirm each card, then remove the source. It returns null if
 * the backup fails, else removeSource's result.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal suspend fun migrateContactSource(
    targetRepository: AddressBookRepository,
    target: AddressBook,
    snapshot: List<VCardDocument>,
    writeBackup: suspend (ByteArray) -> Boolean,
    verifySource: suspend () -> Unit,
    synchronizeTarget: suspend () -> Unit,
    removeSource: suspend () -> Int,
    importSnapshot: List<VCardDocument> = snapshot,
): Int? {
    return targetRepository.linkedSourceSyncMutex.withLock {
        require(target.writable)
        val validatedImportSnapshot = importSnapshot.map(VCardDocument::validate)
        val serializedSnapshot = encodeVCardCards(snapshot.map(VCardDocument::validate))
        // A failed backup returns null before anything is imported or removed.
        if (!writeBackup(serializedSnapshot.encodeToByteArray())) return@withLock null
        verifySource()
        val currentTarget = targetRepository.books().firstOrNull { it.id == target.id }
        // The target is re-read after verifySource, and the migration fails if its writability,
        // source or synchronized flag differs from the caller's copy.
        check(currentTarget?.writable == true &&
            currentTarget.source == target.source &&
            currentTarget.synchronized == target.synchronized) { "contacts.migration_target_changed" }
        // Only linked or synchronized targets are synchronized, once before and once after the
        // import.
        if (currentTarget.source != null || currentTarget.synchronized) {
            synchronizeTarget()
        }
        targetRepository.importCards(target.id, validatedImportSnapshot)
        if (currentTarget.source != null || currentTarget.synchronized) {
            synchronizeTarget()
        }
        val confirmedByUid = targetRepository.confirmedTransferCards(target.id).groupBy(VCardDocument::uid)
        // Each imported UID must map to exactly one confirmed card holding its transfer fields, so
        // a duplicate or missing UID fails here.
        check(validatedImportSnapshot.all { card ->
            confirmedByUid[card.uid]?.singleOrNull()?.containsTransferFields(card) == true
        }) { "contacts.migration_incomplete" }
        // Check the source once more before it is removed.
        verifySource()
        removeSource()
    }
}
