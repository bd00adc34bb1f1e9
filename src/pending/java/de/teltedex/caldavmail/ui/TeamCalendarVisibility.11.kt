package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import kotlinx.coroutines.CoroutineScope

// Draws one calendar's row in the team and shared calendar settings, with its visibility, favorite,
// naming, sharing and palette controls, followed by the share member list for owned calendars.
@Composable
private fun ColumnScope.CalendarSettingsRow(
    owned: Boolean,
    calendar: TeamCalendarFeed,
    publicationRevision: Int,
    publication: Boolean,
    controller: MorgaCloudController,
    label: String,
    sharingCalendar: MutableState<String?>,
    showDisplayOptions: Boolean,
    shown: Boolean,
    owner: String,
    onVisibility: (String, Boolean) -> Unit,
    id: String,
    onGroupVisibility: (String, List<TeamCalendarFeed>, Boolean) -> Unit,
    group: List<TeamCalendarFeed>,
    calendars: MutableState<List<TeamCalendarFeed>>,
    favorite: Boolean,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    nameScope: CoroutineScope,
    busy: MutableState<Boolean>,
    sharingRevision: MutableState<Int>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label)
            // A publication not owned by the user gets a read-only note; owned ones get the share
            // button and member list instead.
            if (publication && !owned) {
                Text(
                    text = tr("team_calendar.publication_read_only"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Renaming is disabled in every row while any calendar's rename is pending, because
            // renamingCalendarId is shared state.
            if (showDisplayOptions) {
                CalendarSourceDetails(
                    sourceName = label,
                    staleText = "",
                    favoriteName = favoriteNames[id].orEmpty(),
                    onRenameCalendar = if (calendar.canRenameOwnedTeamCalendar()) {
                        // The rename callback is rebuilt only when one of these keys changes.
                        // Calendars that fail canRenameOwnedTeamCalendar get null instead.
                        remember(calendar, nameScope, renamingCalendarId, error, controller, calendars) {
                            { newName -> renameCalendar(calendar, nameScope, renamingCalendarId, error, controller, calendars, newName) }
                        }
                    } else {
                        null
                    },
                    renameEnabled = !busy.value && renamingCalendarId.value == null,
                    onSaveFavoriteName = remember(nameScope, id) {
                        { newName -> saveFavoriteName(nameScope, id, newName) }
                    },
                )
            }
            if (calendar.unverified) {
                Text(
                    text = tr("team_calendar.share_unavailable"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only owned calendars can be shared.
        if (owned) {
            CalendarPublicationShareButton(
                label = label,
                onClick = remember(calendar, sharingCalendar) {
                    { toggleSharing(calendar, sharingCalendar) }
                },
            )
        }
        if (showDisplayOptions) {
            // An unverified calendar can still be hidden but not shown again; the favorite toggle
            // below follows the same rule. All three controls lock while busy.
            CalendarVisibilityButton(
                checked = shown,
                onCheckedChange = remember(owner, onVisibility, id, onGroupVisibility, group, calendar, calendars) {
                    {
                        changeVisibility(
                            owner,
                            onVisibility,
                            id,
                            onGroupVisibility,
                            group,
                            calendar,
                            calendars,
                            it,
                        )
                    }
                },
                enabled = !busy.value && (!calendar.unverified || shown),
            )
            val favoriteLabel = tr("settings.favorite")
            IconToggleButton(
                checked = favorite,
                onCheckedChange = remember(onFavorite, id) { { changeFavorite(onFavorite, id, it) } },
                modifier = Modifier
                    .size(36.dp)
                    .semantics(mergeDescendants = false) {
                        // mergeDescendants is false, so the icon's own semantics stay separate
                        // from the favorite label.
                        setFavoriteSemantics(favoriteLabel)
                    },
                enabled = !busy.value && (!calendar.unverified || favorite),
            ) {
                favoriteIcon(favorite)
            }
            // An unverified calendar gets no palette button.
            if (!calendar.unverified) {
                CalendarPaletteButton(onClick = remember(id, colorTargetId) { { openPalette(id, colorTargetId) } })
            }
        }
    }
    if (owned) {
        // Either revision counter changing changes the sum, so a bump to the publication or to
        // this row's sharing state reloads the member list. It sits outside the Row, so it spans
        // the full width below the controls.
        CalendarShareMemberList(
            calendarId = calendar.id,
            shareRevision = publicationRevision + sharingRevision.value,
            enabled = publication,
            loadMembers = remember(controller, calendar) { suspend { calendar.shareMemberAction(controller) } },
        )
    }
}
