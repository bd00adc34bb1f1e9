/*
 * Renders the team and shared calendar settings, and computes which team events are visible, how
 * they are displayed and where time buffers go. TeamAndSharedCalendarPreferences loads the mail
 * preferences and hands callbacks that save them to TeamAndSharedCalendarSettings. That composable
 * holds per-session state (calendar list, busy, signed out, error, rename marker, color target and
 * sharing target) and runs the load loop. Two sections, PublicationCalendarRows and
 * TeamCalendarRows, filter that list and pass it to CalendarRows and CalendarSettingsRow. The row
 * callbacks write back into the shared MutableState objects, and those writes open the sharing and
 * color dialogs at the end of the settings composable. The non-UI functions rewrite visible-id
 * lists, resolve colors, and build the event grid, mapping each grid event back to its source
 * event.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.filled.Warning
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.calendarDisplayInterval
import de.teltedex.caldavmail.domain.eventsInRange
import de.teltedex.caldavmail.domain.isDeviceCalendarSource
import de.teltedex.caldavmail.domain.isMorgaLocalCalendarSource
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.openedRecordEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


// Falls back to a generic label with the last six id characters when the calendar has no name.
internal fun teamCalendarName(calendar: TeamCalendarFeed, i18n: MorgaI18n): String =
    calendar.name.ifBlank { i18n.text("team_calendar.anonymous_calendar", mapOf("id" to calendar.id.takeLast(6))) }

/**
 * Composable overload that takes the translator from LocalMorgaI18n.
 */
@Composable
internal fun teamCalendarName(calendar: TeamCalendarFeed): String =
    teamCalendarName(calendar, LocalMorgaI18n.current)

/**
 * Title for a group of calendars. A single calendar keeps its own name; otherwise a generic label
 * is built from the last six characters of the first calendar's ownerId, so "owner-0012345678"
 * yields "345678".
 */
@Composable
internal fun teamCalendarGroupName(calendars: List<TeamCalendarFeed>): String {
    // first() throws on an empty list; the color dialog only calls this after its isNotEmpty
    // check.
    val first = calendars.first()
    return if (calendars.size == 1) {
        teamCalendarName(first)
    } else {
        tr("team_calendar.received_group", "id" to first.ownerId.takeLast(6))
    }
}


/**
 * Error card using the error container colors, with a warning icon, the message and a cancel
 * button at the trailing edge that calls onCancel.
 */
@Composable
private fun ErrorPanel(error: String, onCancel: () -> Unit) {
    Card(colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon gets no content description because the message text beside it carries
                // the meaning.
                androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                Text(error, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.End)) { Text(tr("common.cancel")) }
        }
    }
}

/**
 * Confirmation dialog for disconnecting; tapping outside calls onDismiss, the same as the cancel
 * button.
 */
@Composable
private fun DisconnectDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("team_calendar.disconnect_title")) },
        text = { Text(tr("team_calendar.disconnect_body")) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(tr("team_calendar.disconnect_confirm")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}

/**
 * Generic delete confirmation; the caller supplies title and body, and the confirm label is tinted
 * with the error color.
 */
@Composable
private fun DeleteDialog(title: String, body: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    tr("common.delete"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}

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
  onVisibleIdsChanged: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  publicationRevision: Int,
  sharingCalendarState: MutableState<TeamCalendarFeed?>,
  onVisibility: (String, Boolean) -> Unit,
  onFavorite: (String, Boolean) -> Unit,
  colorTargetIdState: MutableState<String?>,
  favoriteNames: Map<String, String?>,
  renamingCalendarIdState: MutableState<String?>,
  errorMessageState: MutableState<String?>,
  settingsScope: CoroutineScope,
  sharingRevisionState: MutableState<Int>,
) {
  // Creation is enabled only when no load is running and a session exists.
  val signedIn = !busyState.value && !signedOutState.value
  TeamCalendarCreation(
    controller = controller,
    enabled = signedIn,
    onCreated = remember(calendarsState) {
      { created: TeamCalendarSummary ->
        val current = calendarsState.value.orEmpty().filterNot { it.id == created.calendarId }
        // Any entry with the created id is removed first, so a repeated callback for the same
        // calendar does not list it twice. The summary becomes an owner feed with no records until
        // a reload fills them in.
        calendarsState.value = current + created.toTeamCalendarFeed()
        // The reload counter is a key of the load effect in TeamAndSharedCalendarSettings, so
        // bumping it restarts that effect and fetches the full list.
        reloadCountState.value += 1
      }
    },
  )
  SettingsItemDivider()
  // Only kind "team" of other owners is listed here (the own ones stand under the own calendars);
  // a null list yields no rows rather than an error.
  val calendars = calendarsState.value.orEmpty().filter { it.kind == "team" && it.role != "owner" }
  // The filtered list is passed as entries, while calendarsState still goes along so that group
  // toggles read the whole directory at click time.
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
  onVisibleIdsChanged: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  busyState: MutableState<Boolean>,
  publicationRevision: Int,
  controller: MorgaCloudController,
  sharingCalendarState: MutableState<TeamCalendarFeed?>,
  onVisibility: (String, Boolean) -> Unit,
  onFavorite: (String, Boolean) -> Unit,
  colorTargetIdState: MutableState<String?>,
  favoriteNames: Map<String, String?>,
  renamingCalendarIdState: MutableState<String?>,
  errorMessageState: MutableState<String?>,
  settingsScope: CoroutineScope,
  sharingRevisionState: MutableState<Int>,
) {
  // Device publications are shown only when the role is "owner"; other publications are shown for
  // every role, and the user's own team calendars with them.
  val calendars = calendarsState.value.orEmpty()
    .filter { it.kind == "publication" && (!it.isDevicePublication() || it.role == "owner") || it.kind == "team" && it.role == "owner" }
  // Owned team calendars are listed here and TeamCalendarRows drops them with its role filter, so
  // each team calendar shows in exactly one of the two sections.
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
 * The Boolean from the sharing dialog is ignored. Bumping the counter changes the revision passed
 * to CalendarShareMemberList, which reloads the member lists.
 */
private fun sharingChangedHandler(sharingRevisionState: MutableState<Int>): (Boolean) -> Unit = { _ ->
  sharingRevisionState.value += 1
}

/**
 * Forwards the chosen color, then clears the target id, which closes the color picker.
 */
private fun colorChosenHandler(
  onColor: (String, String) -> Unit,
  id: String,
  colorTargetIdState: MutableState<String?>,
): (String) -> Unit = { color ->
  onColor(id, color)
  colorTargetIdState.value = null
}

/**
 * Binds the translator so teamCalendarName fits the calendarName parameter of
 * visibleTeamCalendarEvents.
 */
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
 * Passing null as the calendar makes updateTeamCalendarGroupVisibility toggle the whole group. The
 * directory is read from calendarsState when the toggle fires, not when the handler is built.
 */
private fun groupVisibilityHandler(
  onVisibleIdsChanged: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  group: List<TeamCalendarFeed>,
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
): (Boolean) -> Unit = { _ ->
  onVisibleIdsChanged(group, null, calendarsState.value.orEmpty())
}

/**
 * Sets the rename marker before launching. While it is set, the refresh button and other rename
 * actions are disabled, and any old error message is cleared.
 */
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
    // same id is replaced.
    renameTeamCalendar(controller, calendar, name, calendarsState, errorMessageState, renamingCalendarIdState)
  }
}

/**
 * Saves the favorite name in the settings scope, so the UI does not wait for storage.
 */
private fun calendarNameHandler(settingsScope: CoroutineScope, id: String): (String) -> Unit = { name ->
  settingsScope.launch {
    CalendarFavoriteNames.save(id, name)
  }
}

/**
 * A non-null sharing target makes TeamAndSharedCalendarSettings show TeamCalendarSharingDialog for
 * this calendar.
 */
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
  onVisibleIdsChanged: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
  group: List<TeamCalendarFeed>,
  calendar: TeamCalendarFeed,
  calendarsState: MutableState<List<TeamCalendarFeed>?>,
): (Boolean) -> Unit = { checked ->
  if (owner == null) {
    // Calendars without an owner group pass the new checked state straight through.
    onVisibility(id, checked)
  } else {
    // The checked flag is not used here; updateTeamCalendarGroupVisibility flips this calendar's
    // current state inside its group instead.
    onVisibleIdsChanged(group, calendar, calendarsState.value.orEmpty())
  }
}

/**
 * Binds the calendar id so the toggle only supplies the new favorite state.
 */
private fun favoriteHandler(onFavorite: (String, Boolean) -> Unit, id: String): (Boolean) -> Unit = { favorite ->
  onFavorite(id, favorite)
}

/**
 * Semantics builder that gives the favorite toggle its accessible label.
 */
private fun favoriteSemantics(favoriteName: String): SemanticsPropertyReceiver.() -> Unit = {
  contentDescription = favoriteName
}

/**
 * Setting the target id opens the color picker in TeamAndSharedCalendarSettings, as long as a
 * verified calendar with that visibility id is loaded.
 */
private fun colorTargetHandler(id: String, colorTargetIdState: MutableState<String?>): () -> Unit = {
  colorTargetIdState.value = id
}

/**
 * The creating user owns the new calendar, so it is marked as owner and verified, with an empty
 * record list.
 */
private fun TeamCalendarSummary.toTeamCalendarFeed(): TeamCalendarFeed = TeamCalendarFeed(
  id = calendarId,
  role = "owner",
  name = name,
  unverified = false,
  records = emptyList(),
  kind = kind,
)

@Composable
private fun FavoriteStar(favorite: Boolean) {
  // Filled star for favorites, outline star otherwise.
  Text(text = if (favorite) "\u2605" else "\u2606", style = MaterialTheme.typography.titleLarge)
}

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
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    showDisplayOptions: Boolean,
    shown: Boolean,
    owner: String?,
    onVisibility: (String, Boolean) -> Unit,
    id: String,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
    group: List<TeamCalendarFeed>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    favorite: Boolean,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String?>,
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
        // The text column takes all remaining width, so the action buttons line up at the trailing
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(label)
            // Publications the user does not own carry a read-only note.
            if (publication && !owned) {
                Text(
                    text = tr("team_calendar.publication_read_only"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // CalendarRows turns display options off only for publications the user owns, so those
            // rows get no details, visibility, favorite or palette controls.
            if (showDisplayOptions) {
                CalendarSourceDetails(
                    sourceName = label,
                    staleText = "",
                    favoriteName = favoriteNames[id].orEmpty(),
                    onRenameCalendar = if (canRenameOwnedTeamCalendar(calendar)) {
                        // Keyed on every captured input, so the handler is rebuilt whenever the
                        // calendar, scope or states change.
                        remember(calendar, nameScope, renamingCalendarId, error, controller, calendars) {
                            renameHandler(calendar, nameScope, renamingCalendarId, error, controller, calendars)
                        }
                    } else {
                        // Calendars that canRenameOwnedTeamCalendar rejects get no rename
                        // callback.
                        null
                    },
                    renameEnabled = !busy.value && renamingCalendarId.value == null,
                    onSaveFavoriteName = remember(nameScope, id) {
                        // The favorite name is stored under the source id, the same key
                        // favoriteNames is read with above.
                        calendarNameHandler(nameScope, id)
                    },
                )
            }
            // Unverified calendars show a note that sharing is unavailable.
            if (calendar.unverified) {
                Text(
                    text = tr("team_calendar.share_unavailable"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only owners get the share button, which opens the sharing dialog through
        // sharingCalendar.
        if (owned) {
            CalendarPublicationShareButton(
                name = label,
                onClick = remember(calendar, sharingCalendar) {
                    shareHandler(calendar, sharingCalendar)
                },
            )
        }
        if (showDisplayOptions) {
            // An unverified calendar can be hidden but not shown again: when it is unverified and
            // hidden, the button is disabled.
            CalendarVisibilityButton(
                visible = shown,
                onChange = remember(owner, onVisibility, id, onGroupVisibility, group, calendar, calendars) {
                    visibilityHandler(
                        owner,
                        onVisibility,
                        id,
                        onGroupVisibility,
                        group,
                        calendar,
                        calendars,
                    )
                },
                enabled = !busy.value && (!calendar.unverified || shown),
            )
            // The label is resolved during composition, and the semantics block only receives the
            // finished string.
            val favoriteLabel = tr("settings.favorite")
            // Same rule as visibility: an unverified calendar can lose favorite status but cannot
            // gain it.
            IconToggleButton(
                checked = favorite,
                onCheckedChange = remember(onFavorite, id) { favoriteHandler(onFavorite, id) },
                modifier = Modifier
                    .size(36.dp)
                    .semantics(mergeDescendants = false) {
                        // Applies the favoriteSemantics builder to this semantics receiver.
                        favoriteSemantics(favoriteLabel)()
                    },
                enabled = !busy.value && (!calendar.unverified || favorite),
            ) {
                FavoriteStar(favorite)
            }
            // No palette button for unverified calendars, which matches the load loop clearing a
            // color target that points to one.
            if (!calendar.unverified) {
                CalendarPaletteButton(onClick = remember(id, colorTargetId) { colorTargetHandler(id, colorTargetId) })
            }
        }
    }
    // Owners see the member list below the row.
    if (owned) {
        // Both revisions add into one value, so a publication change or a local sharing change
        // alters it. For example, 3 + 2 = 5 becomes 6 after one sharing change.
        CalendarShareMemberList(
            id = calendar.id,
            revision = publicationRevision + sharingRevision.value,
            publication = publication,
            load = remember(controller, calendar) { suspend { loadTeamCalendarSharing(controller, calendar) } },
        )
    }
}

// Team and shared calendar settings: state, reload effect, sections and the sharing and color dialogs.
@Composable
internal fun TeamAndSharedCalendarSettings(
    controller: MorgaCloudController,
    favorites: List<String>,
    visible: List<String>,
    colors: Map<String, String>,
    publicationRevision: Int,
    onInvite: ((String) -> Unit)?,
    periodically: Boolean,
    onFavorite: (String, Boolean) -> Unit,
    onVisibility: (String, Boolean) -> Unit,
    onColor: (String, String) -> Unit,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
) {
    // Favorite names are remembered for all rows and passed down to CalendarSourceDetails.
    val favoriteNames = rememberCalendarFavoriteNames()
    val scope = rememberCoroutineScope()
    // The session revision changes whenever the cloud session changes, and the state below is
    // keyed on it.
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    // Keying on sessionRevision resets the list, flags, error, dialogs and rename marker for a new
    // session, so nothing from the previous account stays visible. Busy starts as true until the
    // first load finishes.
    val calendarsState = remember(sessionRevision) { mutableStateOf<List<TeamCalendarFeed>?>(null) }
    val busyState = remember(sessionRevision) { mutableStateOf(true) }
    val signedOutState = remember(sessionRevision) { mutableStateOf(false) }
    val errorState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    val colorTargetState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    val sharingCalendarState = remember(sessionRevision) { mutableStateOf<TeamCalendarFeed?>(null) }
    // The reload and sharing counters are not keyed on the session; they only ever increase.
    val reloadState = remember { mutableStateOf(0) }
    val sharingRevisionState = remember { mutableStateOf(0) }
    val renamingCalendarIdState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    // Any key change, including a reload bump or a new publication revision, cancels the running
    // loop and starts a fresh one.
    LaunchedEffect(controller, sessionRevision, reloadState.value, publicationRevision, periodically) {
        // Only the first load shows the busy state; periodic reloads refresh quietly.
        var showBusy = true
        // Runs once, or keeps polling while periodically is true and the user stays signed in.
        while (true) {
            busyState.value = showBusy
            try {
                // A missing saved session counts as signed out. The list then becomes null and the
                // loop ends after this round.
                val signedOut = controller.loadSavedSession() == null
                signedOutState.value = signedOut
                val calendars = if (signedOut) null else controller.readTeamCalendars()
                // After the suspending read, this stops a cancelled run from overwriting state
                // that a newer run owns.
                ensureActive()
                calendarsState.value = calendars
                val loadedCalendars = calendars.orEmpty()
                val selectedCalendarId = colorTargetState.value
                // Clears the color target when no loaded calendar with that visibility id is
                // verified and not an owned publication. Those are the calendars whose rows show
                // no palette button; signing out empties the list and clears the target too.
                if (loadedCalendars.none {
                        it.visibilityId == selectedCalendarId &&
                            !it.unverified &&
                            !(it.kind == "publication" && it.role == "owner")
                    }
                ) {
                    colorTargetState.value = null
                }
                // A successful round removes any error left from an earlier failure.
                errorState.value = null
            } catch (error: CancellationException) {
                // On the JVM this is the same class coroutines use for cancellation, so rethrowing
                // lets the effect stop instead of reporting it as an error.
                throw error
            } catch (error: Exception) {
                ensureActive()
                // Failures are shown through safeUiError, and the calendar list from the last
                // successful load stays in place.
                errorState.value = safeUiError(error)
            } finally {
                // Busy is cleared on every exit, including cancellation, so the refresh button
                // does not stay disabled.
                busyState.value = false
            }
            // Signed out or one-shot mode ends the loop after this round.
            if (signedOutState.value || !periodically) break
            // Later rounds keep busy false, so periodic reloads do not flip the refresh label.
            showBusy = false
            // Reload every 30 seconds while periodic refresh is on.
            delay(30_000L)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Bumps both counters: the reload counter restarts the load effect and the sharing counter
        // reloads the member lists. The button is disabled while loading or while a rename is
        // running.
        OutlinedButton(
            onClick = {
                reloadState.value++
                sharingRevisionState.value++
            },
            enabled = !busyState.value && renamingCalendarIdState.value == null,
        ) {
            TeamAndSharedCalendarSettingsRefreshLabel(busyState)
        }
        // Shown after a load finds no saved session.
        if (signedOutState.value) Text(tr("team_calendar.sign_in"))
        errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Owned publications and owned team calendars come first, then calendars received from
        // others.
        SettingsDisclosure("team_calendar.owned_title") {
            PublicationCalendarRows(
                calendarsState = calendarsState,
                visibleIds = visible,
                favoriteCalendarIds = favorites,
                onVisibleIdsChanged = onGroupVisibility,
                busyState = busyState,
                publicationRevision = publicationRevision,
                controller = controller,
                sharingCalendarState = sharingCalendarState,
                onVisibility = onVisibility,
                onFavorite = onFavorite,
                colorTargetIdState = colorTargetState,
                favoriteNames = favoriteNames,
                renamingCalendarIdState = renamingCalendarIdState,
                errorMessageState = errorState,
                settingsScope = scope,
                sharingRevisionState = sharingRevisionState,
            )
        }
        SettingsDisclosure("team_calendar.manage_title") {
            TeamCalendarRows(
                controller = controller,
                calendarsState = calendarsState,
                busyState = busyState,
                signedOutState = signedOutState,
                reloadCountState = reloadState,
                visibleIds = visible,
                favoriteCalendarIds = favorites,
                onVisibleIdsChanged = onGroupVisibility,
                publicationRevision = publicationRevision,
                sharingCalendarState = sharingCalendarState,
                onVisibility = onVisibility,
                onFavorite = onFavorite,
                colorTargetIdState = colorTargetState,
                favoriteNames = favoriteNames,
                renamingCalendarIdState = renamingCalendarIdState,
                errorMessageState = errorState,
                settingsScope = scope,
                sharingRevisionState = sharingRevisionState,
            )
        }
    }
    // The dialog stays open while a sharing target is set; dismissing it clears the target.
    sharingCalendarState.value?.let { calendar ->
        val name = teamCalendarName(calendar)
        val publication = calendar.kind == "publication"
        TeamCalendarSharingDialog(
            controller = controller,
            calendar = TeamCalendarSummary(
                calendar.id,
                name,
                false,
                calendar.kind,
            ),
            onSharedChanged = remember {
                // Remembered without keys because sharingRevisionState is itself remembered
                // without keys and keeps the same identity.
                sharingChangedHandler(sharingRevisionState)
            },
            onInviteUnregisteredContact = onInvite,
            onDismiss = remember(sharingCalendarState) { { sharingCalendarState.value = null } },
            publication = publication,
            // A listed publication exists already, so there is nothing to create.
            createPublication = if (publication) ({}) else null,
        )
    }
    // The color picker opens for a target id; its group is every verified calendar with that
    // visibility id.
    colorTargetState.value?.let { colorCalendarId ->
        val calendarGroup = calendarsState.value.orEmpty().filter {
            it.visibilityId == colorCalendarId && !it.unverified
        }
        // With no verified match there is no dialog, and the next load clears the stale target.
        if (calendarGroup.isNotEmpty()) {
            val name = teamCalendarGroupName(calendarGroup)
            // The default color is derived from the target id, and a saved color in colors takes
            // precedence over it.
            val defaultColor = calendarColorHex(calendarColor(colorCalendarId))
            CalendarColorPickerDialog(
                calendarName = name,
                currentColor = colors[colorCalendarId] ?: defaultColor,
                defaultColor = defaultColor,
                onDismiss = remember(colorTargetState) { { colorTargetState.value = null } },
                onColor = remember(onColor, colorCalendarId, colorTargetState) {
                    { color: String ->
                        onColor(colorCalendarId, color)
                        // Clearing the target after saving closes the picker.
                        colorTargetState.value = null
                    }
                },
            )
        }
    }
}

/**
 * Returns the new visible-id list after toggling either a whole owner group (calendar null) or one
 * calendar in it. Requires a non-empty group whose first calendar has an ownerVisibilityId;
 * otherwise first() or requireNotNull throws.
 */
internal fun updateTeamCalendarGroupVisibility(
    visible: List<String>,
    group: List<TeamCalendarFeed>,
    calendar: TeamCalendarFeed?,
    directory: List<TeamCalendarFeed>,
): List<String> {
    // The owner key of the first calendar stands for the whole group.
    val owner = requireNotNull(group.first().ownerVisibilityId)
    val sourceIds = group.map { it.sourceId }.toSet()
    // The group's sources that are visible now, judged by isVisible against the current list.
    val currentVisibleIds = group.filter { it.isVisible(visible) }.map { it.sourceId }.toSet()

    // Example with group sources {a, b}. If only a is visible, a group toggle gives {a, b}, and
    // toggling again gives {}. A toggle on b gives {a, b}, and a toggle on a gives {}.
    val targetVisibleIds = when {
        calendar == null && currentVisibleIds == sourceIds -> emptySet()
        calendar == null -> sourceIds
        calendar.sourceId in currentVisibleIds -> currentVisibleIds - calendar.sourceId
        else -> currentVisibleIds + calendar.sourceId
    }

    // Other visible calendars of the same owner outside this group are written back by their own
    // source ids.
    val unrelatedVisibleIds = directory
        .filter { it.ownerVisibilityId == owner && it.sourceId !in sourceIds && it.isVisible(visible) }
        .map { it.sourceId }

    // Group sources and the bare owner id are removed, then the unrelated ids, the target ids and
    // the owner id with the ":individual" suffix are added. For owner "o1" the marker is
    // "o1:individual"; distinct drops duplicates while keeping first positions.
    return (
        visible - sourceIds - owner +
            unrelatedVisibleIds + targetVisibleIds + (owner + ":individual")
        ).distinct()
}

/**
 * Returns a copy of colors in which calendars with a different legacy visibility id also get a
 * color under their source id. An empty calendar list returns the colors unchanged.
 */
internal fun teamCalendarDisplayColors(
    colors: Map<String, String>,
    calendars: List<TeamCalendarFeed>,
): Map<String, String> {
    val resolved = colors.toMutableMap()
    calendars.forEach { calendar ->
        val legacyColorId = calendar.legacyVisibilityId ?: return@forEach
        if (legacyColorId == calendar.sourceId) return@forEach
        // An existing source-id color wins over the legacy one. For example, {L: "#FF0000"} with
        // source s and legacy L yields s = "#FF0000".
        val color = colors[calendar.sourceId] ?: colors[legacyColorId] ?: return@forEach
        resolved[calendar.sourceId] = color
    }
    return resolved
}

/**
 * Loads other devices' calendar publications while the section is expanded. The state is keyed on
 * controller and session, so a new session starts from an empty, unloaded state.
 */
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
        // Collapsed or signed out: nothing is read, and the state keeps what it already had.
        if (!expanded || controller.loadSavedSession() == null) return@LaunchedEffect
        // Reads once, or keeps polling every 30 seconds when periodic refresh is requested.
        while (true) {
            try {
                val calendars = controller.readOtherDeviceCalendarPublications()
                // A cancelled effect must not write results that belong to a newer run.
                coroutineContext.ensureActive()
                state = TeamCalendarReadState(calendars = calendars, loaded = true)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                coroutineContext.ensureActive()
                // The error is added while the previous calendars and loaded flag stay in place.
                state = state.copy(error = safeUiError(cause))
            }
            // One-shot mode reads once; otherwise it polls every 30 seconds until the effect is
            // cancelled.
            if (!periodically) break
            delay(30_000L)
        }
    }

    return state
}

/**
 * Rebuilds an event that is open in a detail view from freshly loaded calendars. It returns the
 * previous event while loading, and null on error or once the calendar or record is gone.
 */
internal fun TeamCalendarReadState.refreshOpenedEvent(
    previous: CalendarEvent,
    i18n: MorgaI18n,
): CalendarEvent? {
    if (error != null) return null
    if (!loaded) return previous // Keep the opened event until the calendars have loaded.
    // The calendar is matched by source id; unverified calendars count as gone.
    val calendar = calendars.firstOrNull { it.sourceId == previous.calendarId && !it.unverified }
        ?: return null
    // The record id comes from resourceId, or from the event's base uid when resourceId is blank.
    val recordId = previous.resourceId.ifBlank { calendarBaseUid(previous) }
    val record = calendar.records.firstOrNull { it.id == recordId } ?: return null
    val name = teamCalendarName(calendar, i18n)
    // A failure while building the event gives null, the same as a missing record.
    return runCatching {
        calendar.openedRecordEvent(
            record = record,
            occurrenceId = previous.recurrenceId,
            calendarName = name,
            busyLabel = i18n.text("team_calendar.busy_block"),
        )
    }.getOrNull()
}


/**
 * Gathers events in the window from every calendar visible under selectedIds, in calendar-list
 * order. Buffers are left out unless includeTimeBuffers is set.
 */
internal fun visibleTeamCalendarEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    window: CalendarWindow,
    busyLabel: String,
    includeTimeBuffers: Boolean = false,
    calendarName: (TeamCalendarFeed) -> String,
): List<CalendarEvent> = calendars
    .filter { it.isVisible(selectedIds) }
    .flatMap { calendar ->
        calendar.eventsInRange(
            from = window.fromEpochMillis,
            to = window.toEpochMillis,
            calendarName = calendarName(calendar),
            busyLabel = busyLabel,
            includeTimeBuffers = includeTimeBuffers,
        )
    }

/**
 * Computes the visible team events for the requested window and remembers the result until one of
 * the inputs changes.
 */
@Composable
internal fun rememberVisibleTeamEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    window: CalendarWindow,
    includeTimeBuffers: Boolean = false,
): Result<List<CalendarEvent>> {
    val i18n = LocalMorgaI18n.current
    // Recomputed only when one of these keys changes, including the translator, since names and
    // the busy label depend on it.
    return remember(calendars, selectedIds, window, i18n, includeTimeBuffers) {
        // A failure becomes a cached Result.failure instead of an exception thrown during
        // composition, and it stays cached until an input changes.
        runCatching {
            visibleTeamCalendarEvents(
                calendars = calendars,
                selectedIds = selectedIds,
                window = window,
                busyLabel = i18n.text("team_calendar.busy_block"),
                includeTimeBuffers = includeTimeBuffers,
                calendarName = { calendar -> teamCalendarName(calendar, i18n) },
            )
        }
    }
}

/**
 * Maps each team event whose display interval differs from its own times to a copy that uses the
 * display interval.
 */
internal fun teamCalendarDisplayEvents(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
): Map<CalendarEvent, CalendarEvent> {
    // When source ids repeat, associateBy keeps the last calendar.
    val calendarsBySource = calendars.associateBy { it.sourceId }
    return buildMap {
        events.forEach { event ->
            val calendar = calendarsBySource[event.calendarId] ?: return@forEach
            val interval = calendar.calendarDisplayInterval(event) ?: return@forEach
            // Only events whose interval actually changes get an entry, keyed by the original
            // event. For example, 10:00–11:00 shown as 09:45–11:15 is added.
            if (
                interval.startEpochMillis != event.startEpochMillis ||
                interval.endEpochMillis != event.endEpochMillis
            ) {
                put(
                    event,
                    event.copy(
                        startEpochMillis = interval.startEpochMillis,
                        endEpochMillis = interval.endEpochMillis,
                    ),
                )
            }
        }
    }
}

/**
 * A default survives only when every entry agrees. For example, [15, 15] gives 15, [15, 30] gives
 * null, and an empty list gives null.
 */
fun commonCalendarBufferDefaults(defaults: List<CalendarShareTimeBuffers>): CalendarEventTimeBuffers =
    CalendarEventTimeBuffers(
        beforeMinutes = defaults.map { it.beforeMinutes }.distinct().singleOrNull(),
        afterMinutes = defaults.map { it.afterMinutes }.distinct().singleOrNull(),
    )

// Own calendars with events that lack an explicit before or after buffer and so fall back to the calendar defaults.
fun ownCalendarIdsWithInheritedBuffers(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
): Set<String> {
    // Own means the role is owner and the calendar is verified.
    val ownCalendarIds = calendars
        .filter { it.role == "owner" && !it.unverified }
        .mapTo(HashSet()) { it.sourceId }
    // Cancelled events are ignored. Remaining events qualify if they come from CalDAV, an own team
    // calendar, a local calendar or a device calendar, and they miss at least one explicit buffer
    // side.
    return events
        .filter { event ->
            event.cancellation == null &&
                (event.origin == CalendarEventOrigin.CALDAV ||
                    event.calendarId in ownCalendarIds ||
                    event.calendarId.isMorgaLocalCalendarSource() ||
                    event.calendarId.isDeviceCalendarSource()) &&
                (event.teamTimeBuffers?.beforeMinutes == null || event.teamTimeBuffers.afterMinutes == null)
        }
        .mapTo(LinkedHashSet()) { it.calendarId }
}

/**
 * Builds the events for the grid plus a map from each grid event back to its source event. Own
 * buffer segments are only added when showOwnBuffers is set.
 */
fun calendarBufferGridProjection(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
    showOwnBuffers: Boolean,
    ownDefaults: Map<String, CalendarEventTimeBuffers>,
    title: (CalendarEvent) -> String,
): CalendarBufferGridProjection {
    val received = teamCalendarDisplayEvents(calendars, events)
    val own = if (showOwnBuffers) ownCalendarTimeBufferSegments(calendars, events, ownDefaults, title) else emptyMap()
    // Events keep their order and are replaced by their display-interval copy where one exists;
    // buffer segments follow at the end.
    val gridEvents = events.map { event -> received[event] ?: event } + own.keys
    // The display copies map back to their originals. On an equal key, the own-segment entry
    // replaces the reversed one.
    val gridSources = received.entries.associate { (source, grid) -> grid to source } + own
    return CalendarBufferGridProjection(gridEvents, gridSources)
}

fun ownCalendarTimeBufferSegments(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
    ownDefaults: Map<String, CalendarEventTimeBuffers> = emptyMap(),
    title: (CalendarEvent) -> String,
): Map<CalendarEvent, CalendarEvent> {
    // When source ids repeat, associateBy keeps the last calendar.
    val feedsById = calendars.associateBy { it.sourceId }
    return buildMap {
        for (event in events) {
            // Cancelled events get no buffer segments.
            if (event.cancellation != null) continue
            // Events of calendars missing from the list are treated as own; known calendars must
            // be verified and owned.
            val feed = feedsById[event.calendarId]
            // Events of known calendars only count as own when the calendar is a verified owned one.
            if (feed != null && (feed.role != "owner" || feed.unverified)) continue
            // An event without explicit buffers is handled as one with none set.
            val explicit = event.teamTimeBuffers ?: CalendarEventTimeBuffers()
            val inherited = ownDefaults[event.calendarId]
            // Missing inherited defaults count as zero minutes on each side.
            val buffers = explicit.displayInterval(
                event,
                CalendarShareTimeBuffers(inherited?.beforeMinutes ?: 0, inherited?.afterMinutes ?: 0),
            )
            // Nothing is added when the buffers leave the interval unchanged.
            if (buffers.startEpochMillis == event.startEpochMillis && buffers.endEpochMillis == event.endEpochMillis) continue
            // For 10:00–11:00 with 15 minutes before and 0 after, this adds 09:45–10:00; the after
            // range 11:00–11:00 is empty and addSegment drops it.
            addSegment(event, title, "before", buffers.startEpochMillis, event.startEpochMillis)
            addSegment(event, title, "after", event.endEpochMillis, buffers.endEpochMillis)
        }
    }
}



// Lists the calendars grouped by owner; each owner group gets a heading with a
// visibility toggle for the whole group.
@Composable
internal fun CalendarRows(
    visible: List<String>,
    favorites: List<String>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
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
    // The empty message only appears after a load, since a null list means no load has finished
    // yet.
    if (entries.isEmpty() &&
        calendars.value != null
    ) Text(tr("team_calendar.no_available"))
    // Sorting before grouping orders the rows by lowercase name inside each group. groupBy keeps
    // first-seen order, so groups follow their alphabetically first calendar.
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
                        // Falls back to the last six characters of the owner id when the owner
                        // name is blank.
                        tr("team_calendar.received_group", "id" to group.first().ownerId.takeLast(6))
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
                // The heading shows visible only when every calendar in the group is visible.
                val groupVisible = group.all { it.isVisible(visible) }
                // The group toggle passes a null calendar, so the whole group is shown or hidden
                // together.
                CalendarVisibilityButton(
                    visible = groupVisible,
                    enabled = !busy.value,
                    onChange = remember(onGroupVisibility, group, calendars) {
                        { onGroupVisibility(group, null, calendars.value.orEmpty()) }
                    }
                )
            }
        }
        group.forEach { calendar ->
            val sourceId = calendar.sourceId
            val displayName = teamCalendarName(calendar)
            // Ownership comes from the role; it controls the share button, the member list and the
            // read-only note.
            val owner = calendar.role == "owner"
            val publication = calendar.kind == "publication"
            val isVisible = calendar.isVisible(visible)
            val favorite = sourceId in favorites
            // Only owned publications lose the display options.
            val showDisplayOptions = !publication || !owner
            CalendarSettingsEntry {
                CalendarSettingsRow(
                    owned = owner,
                    calendar = calendar,
                    publicationRevision = publicationRevision,
                    publication = publication,
                    controller = controller,
                    label = displayName,
                    sharingCalendar = sharingCalendar,
                    showDisplayOptions = showDisplayOptions,
                    shown = isVisible,
                    owner = ownerId,
                    onVisibility = onVisibility,
                    id = sourceId,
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

// Adds a tentative time-buffer copy of the event, mapped back to its source; empty ranges are skipped.
private fun MutableMap<CalendarEvent, CalendarEvent>.addSegment(
    source: CalendarEvent,
    titleFor: (CalendarEvent) -> String,
    side: String,
    startTime: Long,
    endTime: Long
) {
    // Empty or inverted ranges are dropped, including a zero-minute buffer side.
    if (startTime >= endTime) return
    // The uid suffix per side keeps the before and after copies distinct from each other and from
    // the source. Each copy is marked tentative, and the map value points back to the source
    // event.
    put(
        source.copy(
            uid = "${source.uid}#morga-time-buffer-$side",
            title = titleFor(source),
            startEpochMillis = startTime,
            endEpochMillis = endTime,
            showAs = CalendarShowAs.TENTATIVE,
            participationStatus = InvitationAnswer.TENTATIVE
        ),
        source
    )
}

/**
 * Sets the accessibility description for the visibility control.
 */
private fun Modifier.calendarVisibilityDescription(description: String): Modifier {
    return semantics {
        this.contentDescription = description
    }
}

// Eye outline with pupil; struck through when the calendar is hidden.
private fun DrawScope.drawCalendarVisibilityIcon(color: Color, visible: Boolean) {
    // The stroke is 7.5% of the width, about 1.6 dp on the 21 dp canvas.
    val stroke = size.width * 0.075f
    drawOval(
        color = color,
        topLeft = Offset(size.width * 0.08f, size.height * 0.23f),
        size = Size(size.width * 0.84f, size.height * 0.54f),
        style = Stroke(width = stroke)
    )
    // drawCircle without a center draws in the middle of the canvas, forming the pupil.
    drawCircle(color = color, radius = size.width * 0.12f)
    if (!visible) {
        // The diagonal runs from the top left to the bottom right to strike out the eye.
        drawLine(
            color = color,
            start = Offset(size.width * 0.12f, size.height * 0.12f),
            end = Offset(size.width * 0.88f, size.height * 0.88f),
            strokeWidth = stroke
        )
    }
}

@Composable
private fun CalendarVisibilityIcon(visible: Boolean) {
    // Visible calendars use the primary color, hidden ones the muted variant.
    val iconColor = if (visible) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // The draw lambda is remembered per color and state, so Canvas receives the same function
    // until one of them changes.
    val drawIcon: DrawScope.() -> Unit = remember(iconColor, visible) {
        { drawCalendarVisibilityIcon(iconColor, visible) }
    }
    Canvas(modifier = Modifier.size(21.dp), onDraw = drawIcon)
}

@Composable
private fun RowScope.TeamAndSharedCalendarSettingsRefreshLabel(busy: MutableState<Boolean>) {
    // The label reads "loading" while busy and "refresh" otherwise.
    Text(tr(if (busy.value) "team_calendar.loading_calendars" else "team_calendar.refresh_calendars"))
}

/**
 * The team and shared calendars on the calendar settings page: shown, favourite and colour are kept
 * in the mail preferences' calendar ids and colours, like the other calendars.
 */
@Composable
internal fun TeamAndSharedCalendarPreferences() {
    // Store and controller are created once per composition.
    val store = remember { de.teltedex.caldavmail.domain.defaultPreferencesStore() }
    val controller = remember { de.teltedex.caldavmail.domain.defaultMorgaCloudController() }
    val scope = rememberCoroutineScope()
    var preferences by remember { mutableStateOf<de.teltedex.caldavmail.domain.MailPreferences?>(null) }
    // Loads the preferences once per store.
    LaunchedEffect(store) { preferences = store.load() }
    val publicationRevision by de.teltedex.caldavmail.domain.calendarPublicationPreferences.changes.collectAsState()
    // Nothing is drawn until the preferences have loaded.
    val current = preferences ?: return
    // Updates the local state first so the UI reacts at once, then persists in the background.
    fun save(changed: de.teltedex.caldavmail.domain.MailPreferences) {
        preferences = changed
        scope.launch { store.save(changed) }
    }
    // The callbacks capture this composition's preferences; each save triggers a recomposition
    // with new callbacks. A favorite or visibility toggle removes the id and appends it again when
    // turned on, so turning on moves it to the end. Colors are passed without a calendar list, so
    // no legacy mapping applies, and periodically is false, so the load runs once.
    TeamAndSharedCalendarSettings(
        controller = controller,
        favorites = current.favoriteCalendarIds,
        visible = current.selectedCalendarIds,
        colors = teamCalendarDisplayColors(current.calendarColors, emptyList()),
        publicationRevision = publicationRevision.toInt(),
        onInvite = null,
        periodically = false,
        onFavorite = { id, on -> save(current.copy(favoriteCalendarIds = current.favoriteCalendarIds - id + listOfNotNull(id.takeIf { on }))) },
        onVisibility = { id, on -> save(current.copy(selectedCalendarIds = current.selectedCalendarIds - id + listOfNotNull(id.takeIf { on }))) },
        onColor = { id, color -> save(current.copy(calendarColors = current.calendarColors + (id to color))) },
        onGroupVisibility = { group, calendar, directory ->
            save(current.copy(selectedCalendarIds = updateTeamCalendarGroupVisibility(current.selectedCalendarIds, group, calendar, directory)))
        },
    )
}
