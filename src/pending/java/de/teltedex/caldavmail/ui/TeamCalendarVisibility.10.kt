package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.TeamCalendarReadState
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Team section of the settings screen: calendar creation followed by the team calendar rows.
@Composable
private fun ColumnScope.TeamCalendarRows(
  controller: MorgaCloudController,
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
  busyState: MutableState<Boolean>,
  signedOutState: MutableState<Boolean>,
  reloadCountState: MutableState<Int>,
  visibleIds: List<String>,
  favoriteCalendarIds: List<String>,
  onVisibleIdsChanged: (List<String>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  publicationRevision: Int,
  sharingCalendarState: MutableState<TeamCalendarFeed?>,
  onVisibility: (String, Boolean) -> Unit,
  onFavorite: (String, Boolean) -> Unit,
  colorTargetIdState: MutableState<String?>,
  favoriteNames: Map<String, String>,
  renamingCalendarIdState: MutableState<String?>,
  errorMessageState: MutableState<String?>,
  settingsScope: CoroutineScope,
  sharingRevisionState: MutableState<Int>,
) {
  // Creation is offered only while no operation is running and the user is not signed out.
  val signedIn = !busyState.value && !signedOutState.value
  TeamCalendarCreation(
    controller = controller,
    enabled = signedIn,
    onCreated = remember(calendarsState) {
      { created: TeamCalendarSummary ->
        val current = calendarsState.value.orEmpty().filterNot { it.id == created.id }
        calendarsState.value = current + created.toTeamCalendarFeed()
        // Bumping the reload counter lets observers refetch after the local list has already shown
        // the new calendar.
        reloadCountState.value += 1
      }
    },
  )
  SettingsItemDivider()
  // Only kind "team" is listed here; a null list yields no rows rather than an error.
  val calendars = calendarsState.value.orEmpty().filter { it.kind == "team" }
  CalendarRows(
    visibleIds,
    favoriteCalendarIds,
    calendarsState,
    onVisibleIdsChanged,
    busyState,
    publicationRevision,
    controller,
    sharingCalendarState,
    onVisibility,
    onFavorite,
    colorTargetIdState,
    favoriteNames,
    renamingCalendarIdState,
    errorMessageState,
    settingsScope,
    sharingRevisionState,
    calendars,
  )
}

// Publication section of the settings screen; device publications are listed only for their owner.
@Composable
private fun ColumnScope.PublicationCalendarRows(
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
  visibleIds: List<String>,
  favoriteCalendarIds: List<String>,
  onVisibleIdsChanged: (List<String>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  busyState: MutableState<Boolean>,
  publicationRevision: Int,
  controller: MorgaCloudController,
  sharingCalendarState: MutableState<TeamCalendarFeed?>,
  onVisibility: (String, Boolean) -> Unit,
  onFavorite: (String, Boolean) -> Unit,
  colorTargetIdState: MutableState<String?>,
  favoriteNames: Map<String, String>,
  renamingCalendarIdState: MutableState<String?>,
  errorMessageState: MutableState<String?>,
  settingsScope: CoroutineScope,
  sharingRevisionState: MutableState<Int>,
) {
  // Device publications are shown only when the role is "owner"; other publications are shown for
  // every role.
  val calendars = calendarsState.value.orEmpty()
    .filter { it.kind == "publication" && (!it.isDevicePublication || it.role == "owner") }
  CalendarRows(
    visibleIds,
    favoriteCalendarIds,
    calendarsState,
    onVisibleIdsChanged,
    busyState,
    publicationRevision,
    controller,
    sharingCalendarState,
    onVisibility,
    onFavorite,
    colorTargetIdState,
    favoriteNames,
    renamingCalendarIdState,
    errorMessageState,
    settingsScope,
    sharingRevisionState,
    calendars,
  )
}

/**
 * The switch value is ignored; any change just bumps the revision so dependent state is reloaded.
 */
private fun sharingChangedHandler(sharingRevisionState: MutableState<Int>): (Boolean) -> Unit = { _ ->
  sharingRevisionState.value += 1
}

/**
 * The color is applied before the target is cleared, so no calendar stays selected as the color
 * target.
 */
private fun colorChosenHandler(
  onColor: (String, String) -> Unit,
  id: String,
  colorTargetIdState: MutableState<String?>,
): (String) -> Unit = { color ->
  onColor(id, color)
  colorTargetIdState.value = null
}

private fun visibleTeamEventCalendarName(i18n: MorgaI18n): (TeamCalendarFeed) -> String = { calendar ->
  teamCalendarName(calendar, i18n)
}

// Applies a grid commit to the workspace state and triggers a refresh.
private fun gridCommitHandler(
  workspaceState: MutableState<TeamCalendarReadState>,
  refreshCountState: MutableState<Int>,
): (TeamCalendarGridCommit) -> Unit = { commit ->
  workspaceState.value = workspaceState.value.applyingGridCommit(commit)
  refreshCountState.value += 1
}

/**
 * The checked value is ignored and no single calendar is passed, so the callee acts on the group
 * alone.
 */
private fun groupVisibilityHandler(
  onVisibleIdsChanged: (List<String>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  group: List<String>,
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
): (Boolean) -> Unit = { _ ->
  onVisibleIdsChanged(group, null, calendarsState.value.orEmpty())
}

private fun renameHandler(
  calendar: TeamCalendarFeed,
  settingsScope: CoroutineScope,
  renamingCalendarIdState: MutableState<String?>,
  errorMessageState: MutableState<String?>,
  controller: MorgaCloudController,
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
): (String) -> Unit = { name ->
  renamingCalendarIdState.value = calendar.id
  errorMessageState.value = null
  settingsScope.launch {
    // The rename marker is cleared on both success and failure. On success only the entry with the
    // returned id is replaced, and a null list stays null.
    controller.updateTeamCalendarMetadata(calendar.id, name).fold(
      onSuccess = { updated -> calendarsState.value = calendarsState.value?.map { if (it.id == updated.id) updated.toTeamCalendarFeed() else it }; renamingCalendarIdState.value = null },
      onFailure = { cause -> errorMessageState.value = cause.message; renamingCalendarIdState.value = null },
    )
  }
}

private fun calendarNameHandler(settingsScope: CoroutineScope, id: String): (String) -> Unit = { name ->
  settingsScope.launch {
    renameCalendar(id, name)
  }
}

private fun shareHandler(
  calendar: TeamCalendarFeed,
  sharingCalendarState: MutableState<TeamCalendarFeed?>,
): () -> Unit = {
  sharingCalendarState.value = calendar
}

// Calendars without an owner toggle on their own; otherwise the whole group is toggled.
private fun visibilityHandler(
  owner: String?,
  onVisibility: (String, Boolean) -> Unit,
  id: String,
  onVisibleIdsChanged: (List<String>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  group: List<String>,
  calendar: TeamCalendarFeed,
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
): (Boolean) -> Unit = { checked ->
  if (owner == null) {
    onVisibility(id, checked)
  } else {
    // The checked value is ignored here; the whole group and the calendar are passed on, and the
    // callee decides the new visibility.
    onVisibleIdsChanged(group, calendar, calendarsState.value.orEmpty())
  }
}

private fun favoriteHandler(onFavorite: (String, Boolean) -> Unit, id: String): (Boolean) -> Unit = { favorite ->
  onFavorite(id, favorite)
}

private fun favoriteSemantics(favoriteName: String): SemanticsPropertyReceiver.() -> Unit = {
  contentDescription = favoriteName
}

private fun colorTargetHandler(id: String, colorTargetIdState: MutableState<String?>): () -> Unit = {
  colorTargetIdState.value = id
}

/**
 * A freshly created summary is treated as owned by the current user, unshared and with an empty
 * permission list.
 */
private fun TeamCalendarSummary.toTeamCalendarFeed(): TeamCalendarFeed = TeamCalendarFeed(
  id = id,
  role = "owner",
  name = name,
  isShared = false,
  permissions = emptyList(),
  kind = kind,
)

@Composable
private fun FavoriteStar(favorite: Boolean) {
  // Filled star for a favorite, outlined star otherwise.
  Text(text = if (favorite) "\u2605" else "\u2606", style = MaterialTheme.typography.titleLarge)
}
