package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val storage: SecureTextStorage,
) : CalendarEventStore {
    private val originals = CalendarOriginalDocuments(storage)
    private var lastReadOriginalIds: Set<String>? = null
    /**
     * Every public read takes this lock, so reads run one at a time. The kotlinx Mutex is not
     * reentrant, so calling these methods while holding it deadlocks.
     */
    private val mutex = Mutex()
    private val cloudMutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()

    internal val originalDocuments: CalendarOriginalDocuments
        get() = originals

    /**
     * StateFlow keeps only the latest value, so collectors may skip intermediate counts.
     */
    override val changes = MutableStateFlow(0L)

    override suspend fun snapshot(): CalendarEventStoreSnapshot {
        return mutex.withLock {
            read()
        }
    }

    override suspend fun exportCalendarFile(sourceId: String): CalendarFileExport {
        return mutex.withLock {
            originals.exportSnapshot(read(), sourceId)
        }
    }

    override suspend fun load(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        includeDeclined: Boolean,
    ): List<CalendarEvent> {
        return mutex.withLock {
            val events = read().eventsInRange(sourceIds, fromEpochMillis, toEpochMillis)
            if (includeDeclined) {
                events
            } else {
                // Declined events are dropped unless the caller passes includeDeclined.
                events.filterNot { it.participationStatus == InvitationAnswer.DECLINED }
            }
        }
    }

    private companion object {
        const val STORAGE_KEY = "calendar-event-store-v1"
    }
}
