package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal fun updateTeamCalendarGroupVisibility(
    visible: List<String>,
    group: List<TeamCalendarFeed>,
    calendar: TeamCalendarFeed?,
    directory: List<TeamCalendarFeed>,
): List<String> {
    // Throws on an empty group or a null owner id; the first feed's owner stands for the group.
    val owner = requireNotNull(group.first().ownerVisibilityId)
    val sourceIds = group.map { it.sourceId }.toSet()
    val currentVisibleIds = group.filter { it.isVisible(visible) }.map { it.sourceId }.toSet()

    val targetVisibleIds = when {
        // A null calendar toggles the whole group: hide all if all are visible, otherwise show
        // all.
        calendar == null && currentVisibleIds == sourceIds -> emptySet()
        calendar == null -> sourceIds
        calendar.sourceId in currentVisibleIds -> currentVisibleIds - calendar.sourceId
        else -> currentVisibleIds + calendar.sourceId
    }

    // Same-owner calendars outside this group stay visible, since the owner id itself is dropped
    // below.
    val unrelatedVisibleIds = directory
        .filter { it.ownerVisibilityId == owner && it.sourceId !in sourceIds && it.isVisible(visible) }
        .map { it.sourceId }

    // Group and owner ids are removed, then kept ids are re-added, always adding owner plus
    // ":individual". Example: visible [a, o], group {a, b}, owner o, toggling b gives [a, b,
    // o:individual].
    return (
        visible - sourceIds - owner +
            unrelatedVisibleIds + targetVisibleIds + (owner + ":individual")
        ).distinct()
}

internal fun teamCalendarDisplayColors(
    colors: Map<String, String>,
    calendars: List<TeamCalendarFeed>,
): Map<String, String> {
    val resolved = colors.toMutableMap()
    calendars.forEach { calendar ->
        val legacyColorId = calendar.legacyVisibilityId ?: return@forEach
        if (legacyColorId == calendar.sourceId) return@forEach
        val color = colors[calendar.sourceId] ?: colors[legacyColorId] ?: return@forEach
        resolved[calendar.sourceId] = color
    }
    return resolved
}

@Composable
internal fun rememberDeviceCalendarPublications(
    controller: MorgaCloudController,
    expanded: Boolean,
    publicationRevision: Int,
    periodically: Boolean,
): TeamCalendarReadState {
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    var state by remember(controller, sessionRevision) { mutableStateOf(TeamCalendarReadState()) }

    LaunchedEffect(controller, expanded, sessionRevision, publicationRevision, periodically) {
        if (!expanded || controller.loadSavedSession() == null) return@LaunchedEffect
        // Reads once, or keeps polling every 30 seconds when periodic refresh is requested.
        while (true) {
            try {
                val calendars = controller.readOtherDeviceCalendarPublications()
                coroutineContext.ensureActive()
                state = TeamCalendarReadState(calendars = calendars, loaded = true)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                coroutineContext.ensureActive()
                // Earlier calendars stay shown; only the error is set.
                state = state.copy(loadError = safeUiError(cause))
            }
            if (!periodically) break
            delay(30_000L)
        }
    }

    return state
}
