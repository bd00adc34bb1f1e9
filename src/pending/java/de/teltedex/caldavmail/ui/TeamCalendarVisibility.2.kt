package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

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
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed, List<TeamCalendarFeed>) -> Unit,
) {
    val favoriteNames = rememberCalendarFavoriteNames()
    val scope = rememberCoroutineScope()
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    // These states are keyed on sessionRevision, so a session change resets loaded calendars,
    // errors and open dialogs instead of carrying them over.
    val calendarsState = remember(sessionRevision) { mutableStateOf<List<TeamCalendarFeed>?>(null) }
    val busyState = remember(sessionRevision) { mutableStateOf(true) }
    val signedOutState = remember(sessionRevision) { mutableStateOf(false) }
    val errorState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    val colorTargetState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    val sharingCalendarState = remember(sessionRevision) { mutableStateOf<TeamCalendarFeed?>(null) }
    // Not keyed on the session, so reload and sharing counters keep counting across session
    // changes.
    val reloadState = remember { mutableStateOf(0) }
    val sharingRevisionState = remember { mutableStateOf(0) }
    val renamingCalendarIdState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    // A change to any key cancels the running loop and starts a fresh load, with the busy state
    // shown again.
    LaunchedEffect(controller, sessionRevision, reloadState.value, publicationRevision, periodically) {
        // Only the first load shows the busy state; periodic reloads refresh quietly.
        var showBusy = true
        while (true) {
            busyState.value = showBusy
            try {
                val signedOut = controller.loadSavedSession() == null
                signedOutState.value = signedOut
                val calendars = if (signedOut) null else controller.readTeamCalendars()
                // The read suspends, so a load cancelled meanwhile must not write its now stale
                // result.
                ensureActive()
                calendarsState.value = calendars
                val loadedCalendars = calendars.orEmpty()
                val selectedCalendarId = colorTargetState.value
                // Drops the color selection when its calendar is gone, unverified, or an owned
                // publication. A null selection matches nothing, so it stays null.
                if (loadedCalendars.none {
                        it.visibilityId == selectedCalendarId &&
                            !it.unverified &&
                            !(it.kind == "publication" && it.role == "owner")
                    }
                ) {
                    colorTargetState.value = null
                }
                errorState.value = null
            } catch (error: CancellationException) {
                // Cancellation must propagate; the general handler below would otherwise turn it
                // into an error message.
                throw error
            } catch (error: Exception) {
                // A cancelled load must not overwrite the state of the load that replaced it.
                ensureActive()
                errorState.value = error.safeUiError()
            } finally {
                // Runs on success, failure and cancellation, so the reload button is never left
                // disabled.
                busyState.value = false
            }
            // A signed-out session or a one-off load ends the loop; a later key change starts it
            // again.
            if (signedOutState.value || !periodically) break
            showBusy = false
            // Reload every 30 seconds while periodic refresh is on.
            delay(30_000L)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Bumps the sharing revision as well, so sharing data reloads together with the calendars.
        OutlinedButton(
            onClick = {
                reloadState.value++
                sharingRevisionState.value++
            },
            enabled = !busyState.value && renamingCalendarIdState.value == null,
        ) {
            busyState.value.outlinedButtonContent()
        }
        if (signedOutState.value) Text(tr("team_calendar.sign_in"))
        errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SettingsDisclosure("team_calendar.owned_title") {
            ownedCalendarsSection(
                calendarsState = calendarsState,
                visible = visible,
                favorites = favorites,
                onGroupVisibility = onGroupVisibility,
                busyState = busyState,
                publicationRevision = publicationRevision,
                controller = controller,
                sharingCalendarState = sharingCalendarState,
                onVisibility = onVisibility,
                onFavorite = onFavorite,
                colorTargetState = colorTargetState,
                favoriteNames = favoriteNames,
                renamingCalendarIdState = renamingCalendarIdState,
                errorState = errorState,
                scope = scope,
                sharingRevisionState = sharingRevisionState,
            )
        }
        SettingsDisclosure("team_calendar.manage_title") {
            manageCalendarsSection(
                controller = controller,
                calendarsState = calendarsState,
                busyState = busyState,
                signedOutState = signedOutState,
                reloadState = reloadState,
                visible = visible,
                favorites = favorites,
                onGroupVisibility = onGroupVisibility,
                publicationRevision = publicationRevision,
                sharingCalendarState = sharingCalendarState,
                onVisibility = onVisibility,
                onFavorite = onFavorite,
                colorTargetState = colorTargetState,
                favoriteNames = favoriteNames,
                renamingCalendarIdState = renamingCalendarIdState,
                errorState = errorState,
                scope = scope,
                sharingRevisionState = sharingRevisionState,
            )
        }
    }
    sharingCalendarState.value?.let { calendar ->
        val name = calendar.teamCalendarName()
        val publication = calendar.kind == "publication"
        TeamCalendarSharingDialog(
            controller = controller,
            calendar = TeamCalendarSummary(
                visibilityId = calendar.id,
                displayName = name,
                readOnly = false,
                kind = calendar.kind,
            ),
            onSharingChanged = remember {
                { changed: Boolean -> sharingRevisionState.sharingChanged(changed) }
            },
            onInvite = onInvite,
            onDismiss = remember(sharingCalendarState) { { sharingCalendarState.value = null } },
            publication = publication,
            allowRequestRemoval = !calendar.isOwnMorgaPublication(),
            allowStopPublishing = publication && !calendar.isDevicePublication(),
        )
    }
    colorTargetState.value?.let { colorCalendarId ->
        val calendarGroup = calendarsState.value.orEmpty().filter {
            // All verified feeds that share this visibility id are colored as one group.
            it.visibilityId == colorCalendarId && !it.unverified
        }
        // With no verified match the dialog stays hidden but the target stays set until the next
        // load clears it.
        if (calendarGroup.isNotEmpty()) {
            val name = calendarGroup.teamCalendarGroupName()
            // Used when no color is saved for this id, and as the dialog's reset value.
            val defaultColor = calendarColorHex(calendarColor(colorCalendarId))
            CalendarColorPickerDialog(
                calendarName = name,
                currentColor = colors[colorCalendarId] ?: defaultColor,
                defaultColor = defaultColor,
                onDismiss = remember(colorTargetState) { { colorTargetState.value = null } },
                onColor = remember(onColor, colorCalendarId, colorTargetState) {
                    { color: String ->
                        onColor(colorCalendarId, color)
                        // Closes the dialog once a color is chosen.
                        colorTargetState.value = null
                    }
                },
            )
        }
    }
}
