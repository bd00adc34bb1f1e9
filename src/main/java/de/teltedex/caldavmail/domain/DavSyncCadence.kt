/*
 * Decides when each DAV source should sync and records the outcome of the last attempt in a
 * preferences store: its start time, the time range it covered and whether it succeeded. A run is
 * due when the interval has passed, when the clock has gone backwards, or when the last successful
 * run did not cover the requested range. DavSyncCadence.run serializes runs of the same source,
 * stores a pending state before the action, and then either commits success or puts the previous
 * state back. Top-level helpers pick the shortest polling interval and build schedule keys scoped
 * to the signed-in user.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavSyncCadence(
    private val preferences: PreferencesStore,
    private val now: () -> Long = ::currentMorgaEpochMillis,
) {
    private val lock = Mutex()
    /**
     * Holds one mutex per source key; it is created on first use while holding lock.
     */
    private val locks = mutableMapOf<String, Mutex>()

    private fun key(source: String) = "dav-sync-${secureStorageKeyHash(source)}"

    /**
     * A stored value that is missing or cannot be decoded yields null, which makes the source due.
     * Cancellation is rethrown so that the generic catch does not swallow it.
     */
    private suspend fun read(source: String): State? = try {
        preferences.loadUiValue(key(source))?.let(::decodeState)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    private data class State(val stamp: Long, val from: Long?, val to: Long?, val success: Boolean) {
        /**
         * With no requested range, any successful state covers it. Otherwise the request must lie
         * inside the stored range: a stored 100..500 covers 200..400 but not 50..400.
         */
        fun covers(from: Long?, to: Long?) =
            success && (from == null || (this.from != null && this.to != null && from >= this.from && requireNotNull(to) <= this.to))
        fun encode() = CollectionFields.encode(
            stamp.toString(),
            from?.toString().orEmpty(),
            to?.toString().orEmpty(),
            if (success) "1" else "0",
        )
    }
    private fun decodeState(value: String) = CollectionFields.decode(value).let { fields ->
        require(fields.size == 4 && fields[3] in setOf("0", "1"))
        State(fields[0].toLong(), fields[1].toLongOrNull(), fields[2].toLongOrNull(), fields[3] == "1")
    }

    /**
     * Never due when scheduledSyncDelayMillis gives null for the interval. For example, with a
     * delay of 900000 ms, a last stamp of 1000 and a current time of 901000, the source is due.
     */
    private fun due(
        state: State?,
        minutes: Int,
        from: Long?,
        to: Long?,
        stamp: Long,
        allowRangeExtension: Boolean = true,
    ) = scheduledSyncDelayMillis(minutes)?.let { delay ->
        state == null || stamp < state.stamp || stamp - state.stamp >= delay ||
            (allowRangeExtension && state.success && !state.covers(from, to))
    } ?: false

    /**
     * Passes no range, so any successful state covers it and only elapsed time decides.
     */
    suspend fun isDue(source: String, minutes: Int) =
        due(read(source), minutes, null, null, now())

    suspend fun run(
        source: String,
        minutes: Int,
        from: Long? = null,
        to: Long? = null,
        force: Boolean = false,
        allowRangeExtension: Boolean = true,
        action: suspend () -> Boolean,
    ): DavSyncResult {
        // from and to must both be null, or both be set with from strictly less than to.
        require((from == null) == (to == null) && (from == null || from < requireNotNull(to)))
        // The shared lock only guards the map lookup, so different sources can run at the same
        // time.
        val sourceLock = lock.withLock { locks.getOrPut(source, ::Mutex) }
        return sourceLock.withLock {
            val previous = read(source)
            val started = now()
            if (!force && !due(previous, minutes, from, to, started, allowRangeExtension)) {
                // A skipped run reports a range as covered only if the stored successful state
                // covers it.
                return DavSyncResult(false, previous?.covers(from, to) == true)
            }
            val attempt = State(started, from, to, false)
            // The pending attempt is saved as failed with the new start time. If the process stops
            // mid-action, this state holds off range-extension retries until the interval passes.
            preferences.saveUiValue(key(source), attempt.encode())
            try {
                val success = action()
                // On failure, the previous state is restored, so the failed attempt does not count
                // toward the interval.
                preferences.saveUiValue(key(source), if (success) attempt.copy(success = true).encode() else previous?.encode().orEmpty())
                DavSyncResult(true, success)
            } catch (error: CancellationException) {
                // Put the previous state back even though the coroutine is being cancelled.
                withContext(NonCancellable) {
                    preferences.saveUiValue(key(source), previous?.encode().orEmpty())
                }
                throw error
            }
        }
    }
}

/**
 * A single lazy instance, so every caller shares the same per-source locks.
 */
val davSyncCadence: DavSyncCadence by lazy { DavSyncCadence(defaultPreferencesStore()) }

fun AccountDraft.effectiveCalendarSyncMinutes(preferences: MailPreferences): Int =
    normalizeSyncIntervalMinutes(calendarSyncIntervalMinutes ?: preferences.calendarSyncIntervalMinutes)

/**
 * Takes the smallest delay among the global interval and the intervals of accounts that have a
 * calendar configured. Intervals without a delay are dropped, and the result is null if none
 * remain.
 */
fun calendarPollingDelay(
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
): Long? = (
    listOf(preferences.calendarSyncIntervalMinutes) +
        accounts
            .filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
            .map { it.effectiveCalendarSyncMinutes(preferences) }
    )
    .mapNotNull(::scheduledSyncDelayMillis)
    .minOrNull()

fun backgroundDavPollMinutes(
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
    sources: List<AddressBookSource>,
): Int {
    val calendarInterval = preferences.calendarSyncIntervalMinutes.takeIf { it > 0 }
    // A global interval that is not positive falls back to 15 minutes, and 15 is also returned
    // when no positive interval remains.
    val calendarMinutes = listOf(calendarInterval ?: 15) +
        accounts
            .filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
            .map { it.effectiveCalendarSyncMinutes(preferences) }
    val contactsMinutes = sources.map { normalizeSyncIntervalMinutes(it.syncIntervalMinutes) }
    return (calendarMinutes + contactsMinutes)
        .filter { it > 0 }
        .minOrNull() ?: 15
}

/**
 * Schedule keys include the user id, so different sessions do not share sync state.
 */
suspend fun davSyncScope(): String =
    defaultMorgaCloudController().loadSavedSession()?.userId ?: "signed-out"

suspend fun cardDavScheduleKey(scope: String, book: AddressBook): String =
    "carddav:${davSyncScope()}:$scope:${book.id}:${book.source?.url.orEmpty()}"

suspend fun refreshScheduledCalDavSource(
    store: CalendarEventStore,
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    calendar: CalendarCollection,
    from: Long,
    to: Long,
    preferences: MailPreferences,
    force: Boolean = false,
    permitted: suspend () -> Boolean = { true },
    allowRangeExtension: Boolean = true,
): Boolean {
    val sourceId = calendarSelectionId(accountKey(account), calendar.url)
    val key = "caldav:${davSyncScope()}:$sourceId"
    // Returns whether the requested range counts as covered after this call.
    return davSyncCadence.run(
        source = key,
        minutes = account.effectiveCalendarSyncMinutes(preferences),
        from = from,
        to = to,
        force = force,
        allowRangeExtension = allowRangeExtension,
    ) {
        var available = false
        // Loaded events are only handed to the store while the refresh is still permitted.
        store.refreshCalDavSource(sourceId, calendar.displayName, from, to) {
            reader.load(account, calendar, from, to).takeIf {
                // Events are passed on only while permitted() is true, and only then does the
                // action report success.
                permitted().also { allowed -> if (allowed) available = true }
            }
        }
        available
    }.covered
}
