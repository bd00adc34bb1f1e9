/*
 * Loads calendar store snapshots for Compose screens and renders the fallback shown while no
 * usable read is available. rememberCalendarStorageRead collects the store's change flow and a
 * local retry counter, and a change to either restarts a producer that calls
 * readCalendarStorageForUi. That call returns a fresh snapshot, or the previous one together with
 * the caught exception. The returned read carries a retry callback that bumps the counter.
 * CalendarStorageUnavailable shows the text from calendarStorageFailureText with a retry button,
 * or a loading label when no failure is recorded.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.UnsupportedCalendarStorageVersion
import java.util.concurrent.CancellationException

/**
 * Either snapshot or failure is expected; retry does nothing by default. With both snapshot and
 * failure null, no read has finished yet.
 */
internal data class CalendarStorageRead(
    val snapshot: CalendarEventStoreSnapshot? = null,
    val failure: Exception? = null,
    val retry: () -> Unit = {},
)

internal suspend fun readCalendarStorageForUi(
    store: CalendarEventStore,
    previous: CalendarEventStoreSnapshot? = null,
): CalendarStorageRead {
    return try {
        CalendarStorageRead(snapshot = store.snapshot())
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so that a restarted or disposed producer ends instead of
        // recording a failure.
        throw throwable
    } catch (error: Exception) {
        // Keep showing the last good snapshot alongside the failure.
        CalendarStorageRead(snapshot = previous, failure = error)
    }
}

@Composable
internal fun rememberCalendarStorageRead(store: CalendarEventStore): CalendarStorageRead {
    val changedRevision = store.changes.collectAsState()
    // Remembered per store, so switching stores starts the retry counter again at 0.
    val retryVersion = remember(store) { mutableIntStateOf(0) }
    // Re-read whenever the store changes or a retry is requested.
    val read = key(store) { produceState(
        initialValue = CalendarStorageRead(),
        key1 = store,
        key2 = changedRevision.value,
        key3 = retryVersion.intValue,
    ) {
        // The produced value survives change and retry restarts, so previous is the last result's
        // snapshot. On the very first read it is null, so an early failure yields a read with
        // failure and no snapshot.
        value = readCalendarStorageForUi(store = store, previous = value.snapshot)
    } }.value
    // Each recomposition replaces the default no-op retry. A call raises the counter, for example
    // from 0 to 1, which changes key3 and relaunches the read.
    return read.copy(retry = { retryVersion.intValue += 1 })
}

/**
 * An unsupported storage version gets its own message. Every other exception maps to the generic
 * read-failure key.
 */
internal fun calendarStorageFailureText(failure: Exception, i18n: MorgaI18n): String {
    return i18n.text(
        if (failure is UnsupportedCalendarStorageVersion) {
            "calendar.storage_unsupported"
        } else {
            "calendar.storage_read_failed"
        },
    )
}

@Composable
internal fun CalendarStorageUnavailable(
    read: CalendarStorageRead,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalMorgaI18n.current
    Column(
        modifier = modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val failure = read.failure
        // A non-null failure shows the error and retry even when a stale snapshot exists. Without
        // a failure, only the loading label appears, whether or not a snapshot is present.
        when {
            failure != null -> {
                // A polite live region lets screen readers announce the error when it appears,
                // without interrupting current speech.
                Text(
                    calendarStorageFailureText(failure = failure, i18n = i18n),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                )
                OutlinedButton(onClick = read.retry) {
                    Text(tr("action.retry"))
                }
            }
            else -> {
                Text(tr("common.loading"))
            }
        }
    }
}
