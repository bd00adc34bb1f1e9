/*
 * Builds an encrypted calendar event store whose default originals and integrity state reuse the
 * same validator, crypto and account key store passed in.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val backupCrypto: BackupCrypto,
    private val documentStore: SyncDocumentStore,
    private val accountKeyStore: AtomicFileDocumentStore,
    private val preferencesStore: AtomicFileDocumentStore,
    private val snapshotValidator: CanonicalSnapshotValidator,
    private val mapper: CalendarBackupMapper = CalendarBackupMapper(),
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(snapshotValidator),
    private val integrityStore: CalendarIntegrityStateStore = CalendarIntegrityStateStore(backupCrypto, accountKeyStore)
) : CalendarEventStore {
    /**
     * Kotlin coroutine mutex: waiters suspend instead of blocking, and it is not reentrant, so a
     * coroutine holding it must not lock it again.
     */
    private val mutex = Mutex()

}
