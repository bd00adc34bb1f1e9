package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

@Composable
fun rememberTeamCalendarWorkspace(
    controller: MorgaCloudController,
    active: Boolean,
    favorites: List<String>,
    selected: List<String>,
    intervalMillis: Long?
): TeamCalendarWorkspace {
    val ids = (favorites + selected).distinct()
        .filter { it.startsWith("team-calendar:") }
        .filterNot { it.startsWith("team-calendar:owner:") && it.endsWith(":individual") }
        .map { it.removePrefix("team-calendar:") }
    val selectedIds = selected.distinct()
        .filter { it.startsWith("team-calendar:") }
        .filterNot { it.startsWith("team-calendar:owner:") && it.endsWith(":individual") }
        .map { it.removePrefix("team-calendar:") }
    val sessionRevision = morgaCloudSessionChanges.collectAsState().value
    // Keyed on the inputs so feeds from an earlier selection or session are cleared.
    val state = remember(active, ids, selectedIds, sessionRevision) {
        mutableStateOf(TeamCalendarReadState())
    }
    val refreshRequest = remember { mutableStateOf(0) }
    // Starts at -1 so request 0 counts as not yet completed.
    val lastCompletedRefresh = remember { MutableStateFlow(-1) }
    val currentRefreshRequest = refreshRequest.value
    LaunchedEffect(active, ids, selectedIds, intervalMillis, currentRefreshRequest, sessionRevision) {
        if (!active) {
            // Marks the request done so a pending awaitRefresh is released.
            lastCompletedRefresh.value = currentRefreshRequest
            return@LaunchedEffect
        }
        while (true) {
            val result = try {
                TeamCalendarReadState(
                    record = controller.readCalendarWorkspaceFeeds(ids, selectedIds),
                    loaded = true
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the loop instead of becoming an error state.
                throw error
            } catch (error: Exception) {
                TeamCalendarReadState(
                    error = safeUiError(error)
                        .takeIf { ids.isNotEmpty() }
                )
            }
            // Stops a cancelled effect from writing state after the read returns.
            ensureActive()
            // A newer refresh request arrived during the read, so this result is dropped; the
            // relaunched effect publishes instead.
            if (currentRefreshRequest != refreshRequest.value) return@LaunchedEffect
            state.value = result
            lastCompletedRefresh.value = currentRefreshRequest
            if (ids.isEmpty() && result.loaded) return@LaunchedEffect
            // A null interval means a single read with no polling.
            delay(intervalMillis ?: return@LaunchedEffect)
        }
    }
    val requestRefresh = remember {
        { refreshRequest.value = refreshRequest.value + 1 }
    }
    val awaitRefresh = remember(active, ids, lastCompletedRefresh) {
        suspend<Unit> {
            if (!active || ids.isEmpty()) return@suspend
            refreshRequest.value = refreshRequest.value + 1
            val targetRefresh = refreshRequest.value
            // Uses >= because a later request also covers this one; the effect drops results from
            // superseded requests.
            lastCompletedRefresh.first { it >= targetRefresh }
        }
    }
    val commitGrids = remember(state) {
        { commit: TeamCalendarGridCommit -> gridCommitted(state, refreshRequest, commit) }
    }
    return TeamCalendarWorkspace(
        state = state.value,
        requestRefresh = requestRefresh,
        awaitRefresh = awaitRefresh,
        commitGrids = commitGrids
    )
}
