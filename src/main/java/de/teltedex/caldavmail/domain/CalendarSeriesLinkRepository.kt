/*
 * Stores links from a mail invitation (account, UID, organizer) to a calendar series target as
 * encrypted records, one collection per scope. The records are kept in sync through a collection
 * transport. Calls to remember and synchronize on the same instance take one mutex, so an edit
 * never runs during a sync. Calls to matching read a snapshot without the lock.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarSeriesLinkRepository(storage: SecureTextStorage, val scope: String) {
    /**
     * The collection name includes a hash of scope, so each scope gets a separate record set.
     */
    private val store = EncryptedCollectionStore(
        storage,
        "calendar-series-links-${secureStorageKeyHash(scope)}"
    )
    private val synchronizer = CollectionSynchronizer(store, setOf("calendar.series-link"))
    private val mutex = Mutex()

    suspend fun remember(link: CalendarSeriesLink) {
        mutex.withLock {
            // Deleted and conflicted records are skipped, so they are never marked deleted here.
            store.editBatch { records ->
                val existing = records.filter { !it.deleted && it.conflict == null }
                    .filter { record ->
                        CalendarSeriesLink.decode(record.payload)
                            .matches(link.mailAccount, link.invitationUid, link.invitationOrganizer)
                    }
                val payload = link.encode()
                // An identical payload already present adds nothing. Otherwise a new dirty record
                // with a fresh id is created for the next sync.
                val replacement = if (existing.any { it.payload == payload }) emptyList() else
                    listOf(
                        CollectionRecord(
                            type = "calendar.series-link",
                            id = newCalendarRecordId(),
                            payload = payload,
                            dirty = true
                        )
                    )
                // Older matching links with a different payload are marked deleted, not removed.
                // For example, one old link plus a new payload yields two records.
                existing.filter { it.payload != payload }.map { it.copy(deleted = true) } + replacement
            }
        }
    }

    // A result is returned only when all matching links point at a single distinct target.
    suspend fun matching(account: String, uid: String, organizer: String): CalendarSeriesLink? =
        store.snapshot().records.asSequence()
            .filter { !it.deleted && it.conflict == null }
            .map { record -> CalendarSeriesLink.decode(record.payload) }
            .filter { it.matches(account, uid, organizer) }
            .distinctBy { listOf(it.calendarUrl.trimEnd('/'), it.calendarLogin, it.resourceUrl, it.targetUid, it.targetOrganizer.lowercase(Locale.ROOT)) }
            .take(2)
            .toList()
            .singleOrNull()

    suspend fun synchronize(transport: CollectionTransport) = mutex.withLock { synchronizer.synchronize(transport) }
}
