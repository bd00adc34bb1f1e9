/*
 * Derives team calendar ids from favorite and selected keys, reads their feeds in a LaunchedEffect
 * that may poll, and hands the result to the UI with refresh hooks. A refresh counter restarts the
 * read loop, and a flow of the last finished request lets callers await their refresh. Grid
 * commits patch the shown state first and then request a read.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class TeamCalendarWorkspace(
    val read: TeamCalendarReadState,
    val refresh: () -> Unit,
    val refreshAndAwait: suspend () -> Unit,
    val applyGridCommit: (TeamCalendarGridCommit) -> Unit,
)

@Composable
fun rememberTeamCalendarWorkspace(
    controller: MorgaCloudController,
    active: Boolean,
    favorites: List<String>,
    selected: List<String>,
    intervalMillis: Long?
): TeamCalendarWorkspace {
    /**
     * Keeps only team-calendar keys, drops owner keys ending in :individual, and strips the
     * prefix, so team-calendar:abc becomes abc.
     */
    val ids = (favorites + selected).distinct()
        .filter { it.startsWith("team-calendar:") }
        .filterNot { it.startsWith("team-calendar:owner:") && it.endsWith(":individual") }
        .map { it.removePrefix("team-calendar:") }
    val selectedIds = selected.distinct()
        .filter { it.startsWith("team-calendar:") }
        .filterNot { it.startsWith("team-calendar:owner:") && it.endsWith(":individual") }
        .map { it.removePrefix("team-calendar:") }
    val sessionRevision = morgaCloudSessionChanges.collectAsState().value
    /**
     * The read state starts over as empty whenever activity, either id list or the session
     * revision changes.
     */
    val state = remember(active, ids, selectedIds, sessionRevision) {
        mutableStateOf(TeamCalendarReadState())
    }
    val refreshRequest = remember { mutableStateOf(0) }
    /**
     * Starts at -1 so that request 0 counts as finished only after its first read.
     */
    val lastCompletedRefresh = remember { MutableStateFlow(-1) }
    val currentRefreshRequest = refreshRequest.value
    /**
     * Each new refresh request restarts this effect, which cancels any read or delay still
     * running.
     */
    LaunchedEffect(active, ids, selectedIds, intervalMillis, currentRefreshRequest, sessionRevision) {
        // When inactive, the request is marked done without reading, so no waiter stays suspended
        // on it.
        if (!active) {
            lastCompletedRefresh.value = currentRefreshRequest
            return@LaunchedEffect
        }
        while (true) {
            val result = try {
                TeamCalendarReadState(
                    calendars = controller.readCalendarWorkspaceFeeds(ids, selectedIds),
                    loaded = true
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed read keeps its message only when there were ids to read.
                TeamCalendarReadState(
                    error = safeUiError(error)
                        .takeIf { ids.isNotEmpty() }
                )
            }
            ensureActive()
            // A newer request came in during the read, so this result is dropped and the restarted
            // effect publishes its own.
            if (currentRefreshRequest != refreshRequest.value) return@LaunchedEffect
            state.value = result
            lastCompletedRefresh.value = currentRefreshRequest
            // With no ids, one successful read is enough, as there is nothing to poll.
            if (ids.isEmpty() && result.loaded) return@LaunchedEffect
            // A null interval means one read per effect start; otherwise the loop polls every
            // intervalMillis.
            delay(intervalMillis ?: return@LaunchedEffect)
        }
    }
    val requestRefresh = remember {
        { refreshRequest.value = refreshRequest.value + 1 }
    }
    /**
     * Bumps the request counter and suspends until that request is published. For example, the
     * counter goes from 3 to 4 and the caller resumes once lastCompletedRefresh reaches 4; a later
     * request also ends the wait.
     */
    val awaitRefresh = remember<suspend () -> Unit>(active, ids, lastCompletedRefresh) {
        awaitRefresh@{
            if (!active || ids.isEmpty()) return@awaitRefresh
            refreshRequest.value = refreshRequest.value + 1
            val targetRefresh = refreshRequest.value
            lastCompletedRefresh.first { it >= targetRefresh }
        }
    }
    val commitGrids = remember(state) {
        { commit: TeamCalendarGridCommit -> gridCommitted(state, refreshRequest, commit) }
    }
    return TeamCalendarWorkspace(
        read = state.value,
        refresh = requestRefresh,
        refreshAndAwait = awaitRefresh,
        applyGridCommit = commitGrids
    )
}

/**
 * Applies a grid commit to the in-memory calendars.
 *
 * Without a complete feed only the matching record is replaced or removed, and only if its revision
 * is not newer than the commit's previous revision. A complete feed replaces the calendar when it
 * carries a newer revision.
 */
internal fun TeamCalendarReadState.applyingGridCommit(commit: TeamCalendarGridCommit): TeamCalendarReadState {
    // Only a writable calendar with the commit's id changes. Without a feed, a record at revision
    // 5 with previousRevision 5 is replaced, or removed if the commit has no record. A record at
    // revision 6 is left alone.
    val updatedCalendars = calendars.map { calendar ->
        if (calendar.id != commit.calendarId || !calendar.canWrite) return@map calendar
        val completeFeed = commit.feed
        if (completeFeed == null) {
            val index = calendar.records.indexOfFirst {
                it.id == commit.recordId && it.revision <= commit.previousRevision
            }
            if (index < 0) return@map calendar
            val records = calendar.records.toMutableList()
            val updated = commit.record
            if (updated == null) records.removeAt(index) else records[index] = updated
            calendar.copy(records = records)
        } else {
            // A full feed must match this calendar, be writable, include events and have an
            // original source, or require throws IllegalArgumentException.
            require(
                completeFeed.id == calendar.id &&
                    completeFeed.canWrite &&
                    completeFeed.includesEvents &&
                    completeFeed.originalSource != null,
            )
            // Only a strictly newer revision replaces the calendar; an equal revision keeps what
            // is shown.
            if (completeFeed.revision > calendar.revision) {
                // Keep the owner name of the calendar already shown.
                completeFeed.copy(ownerName = calendar.ownerName)
            } else calendar
        }
    }
    return copy(calendars = updatedCalendars)
}

internal val LocalTeamCalendarWorkspace = staticCompositionLocalOf<TeamCalendarWorkspace> {
    error("Missing team calendar workspace")
}

// Shows a committed grid edit at once and asks for a fresh read, so the other records catch up.
internal fun gridCommitted(
    state: MutableState<TeamCalendarReadState>,
    refreshRequest: MutableState<Int>,
    commit: TeamCalendarGridCommit,
) {
    // The local patch shows first; bumping the counter then restarts the read loop and discards
    // any read already under way.
    state.value = state.value.applyingGridCommit(commit)
    refreshRequest.value = refreshRequest.value + 1
}
