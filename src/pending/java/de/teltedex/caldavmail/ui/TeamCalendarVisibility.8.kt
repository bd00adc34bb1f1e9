package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberDeviceCalendarPublications(
    sessionRevisionState: State<Long>,
    controller: MorgaCloudController
): TeamCalendarReadState? {
    val sessionRevision by sessionRevisionState
    var state by remember {
        mutableStateOf<TeamCalendarReadState?>(null)
    }
    // Keyed on the revision, so each session change cancels any running load and reads the cache
    // again. Until the first read finishes, callers get null.
    LaunchedEffect(sessionRevision) {
        state = withContext(Dispatchers.IO) {
            controller.cachedDeviceCalendarPublications()
        }
    }
    return state
}

// Lists the calendars grouped by owner; each owner group gets a heading with a
// visibility toggle for the whole group.
@Composable
internal fun CalendarRows(
    visible: List<String>,
    favorites: List<String>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed, List<TeamCalendarFeed>) -> Unit,
    busy: MutableState<Boolean>,
    publicationRevision: Int,
    controller: MorgaCloudController,
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    onVisibility: (String, Boolean) -> Unit,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String?>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    nameScope: CoroutineScope,
    sharingRevision: MutableState<Int>,
    entries: List<TeamCalendarFeed>
) {
    // A null calendar list means nothing has loaded yet, so the "none available" text appears only
    // once a loaded list turns out empty.
    if (entries.isEmpty() &&
        calendars.value != null
    ) Text(tr("team_calendar.no_available"))
    // Sorting before grouping keeps each group in name order. groupBy keeps first-seen order, so
    // groups follow their alphabetically first calendar.
    val groups = entries
        .sortedBy { it.name.lowercase() }
        .groupBy { it.ownerVisibilityId }
    groups.forEach { (ownerId, group) ->
        ownerId?.let {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = group.first().ownerName.ifBlank {
                        tr("team_calendar.received_group", "id" to group.first().ownerId.takeLast(6))
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
                // The group shows as visible only when every calendar in it is visible. groupBy
                // never yields an empty group, so first() is safe.
                val groupVisible = group.all { it.isVisible(visible) }
                CalendarVisibilityButton(
                    visible = groupVisible,
                    enabled = !busy.value,
                    onChange = remember(onGroupVisibility, group, calendars) {
                        { onGroupVisibility(group, group.first(), calendars.value.orEmpty()) }
                    }
                )
            }
        }
        group.forEach { calendar ->
            val sourceId = calendar.sourceId
            val displayName = teamCalendarName(calendar)
            val owner = calendar.role == "owner"
            val publication = calendar.kind == "publication"
            val isVisible = calendar.isVisible(visible)
            val favorite = sourceId in favorites
            // Display options are hidden only for publications the user owns.
            val showDisplayOptions = !publication || !owner
            CalendarSettingsEntry {
                CalendarEntryDetails(
                    owner = owner,
                    calendar = calendar,
                    publicationRevision = publicationRevision,
                    publication = publication,
                    controller = controller,
                    displayName = displayName,
                    sharingCalendar = sharingCalendar,
                    showDisplayOptions = showDisplayOptions,
                    isVisible = isVisible,
                    ownerId = ownerId,
                    onVisibility = onVisibility,
                    sourceId = sourceId,
                    onGroupVisibility = onGroupVisibility,
                    group = group,
                    calendars = calendars,
                    favorite = favorite,
                    onFavorite = onFavorite,
                    colorTargetId = colorTargetId,
                    favoriteNames = favoriteNames,
                    renamingCalendarId = renamingCalendarId,
                    error = error,
                    nameScope = nameScope,
                    busy = busy,
                    sharingRevision = sharingRevision
                )
            }
        }
    }
}
