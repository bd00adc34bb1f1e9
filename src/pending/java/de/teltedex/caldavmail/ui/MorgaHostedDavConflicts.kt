package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.MorgaHostedDavStatus
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudIdentityChanges
import de.teltedex.caldavmail.domain.morgaHostedDavStatus

// Review composable: keeps the hosted DAV status and identity, builds the visible
// conflict list for the given kind, and wires the conflict actions to the cloud controller.
@Composable
fun MorgaHostedDavConflictReview(kind: String) {
    // remember creates the controller once per entry into the composition; without it every
    // recomposition would make a new controller and rebuild all callbacks below.
    val controller: MorgaCloudController = remember { defaultMorgaCloudController() }
    val status by morgaHostedDavStatus.collectAsState()
    // Status and identity are collected separately, so a status left over from a previous identity
    // yields a null visibleStatus until a matching status arrives.
    val identity by morgaCloudIdentityChanges.collectAsState()
    // Only show a status that belongs to the current identity; hide the lists the kind doesn't cover.
    val visibleStatus: MorgaHostedDavStatus? = status?.takeIf { it.identity == identity }?.let {
        // Any kind other than "calendar" or "addressbook" keeps all three lists. "calendar"
        // empties contacts, while "addressbook" empties both calendars and teams.
        it.copy(
            contacts = if (kind == "calendar") emptyList() else it.contacts,
            calendars = if (kind == "addressbook") emptyList() else it.calendars,
            teams = if (kind == "addressbook") emptyList() else it.teams
        )
    }
    // Keyed on controller, so each callback keeps the same identity across recompositions and is
    // rebuilt only when the controller changes.
    val synchronize: suspend () -> Unit = remember(controller) { { controller.synchronizeHostedDavSelected() } }
    val resolveContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit = remember(controller) {
        { conflict: MorgaDavContactConflict, resolution: MorgaDavConflictResolution ->
            controller.resolveHostedDavContactConflict(conflict, resolution)
        }
    }
    val resolveCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit = remember(controller) {
        { conflict: MorgaDavCalendarConflict, resolution: MorgaDavConflictResolution ->
            controller.resolveHostedDavCalendarConflict(conflict, resolution)
        }
    }
    val discardMovedContact: suspend (MorgaDavContactConflict) -> Unit = remember(controller) {
        { conflict: MorgaDavContactConflict -> controller.discardMovedHostedDavContact(conflict) }
    }
    val discardMovedCalendar: suspend (MorgaDavCalendarConflict) -> Unit = remember(controller) {
        { conflict: MorgaDavCalendarConflict -> controller.discardMovedHostedDavCalendar(conflict) }
    }
    val discardLocalContact: suspend (MorgaDavContactConflict) -> Unit = remember(controller) {
        { conflict: MorgaDavContactConflict -> controller.discardMovedLocalContact(conflict) }
    }
    val discardLocalCalendar: suspend (MorgaDavCalendarConflict) -> Unit = remember(controller) {
        { conflict: MorgaDavCalendarConflict -> controller.discardMovedLocalCalendar(conflict) }
    }
    // Unlike the other actions, the copy callbacks return a MorgaDavCopyResult to the caller.
    val copyContact: suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult = remember(controller) {
        { conflict: MorgaDavContactConflict, source: MorgaDavCopySource ->
            controller.copyMovedHostedDavContact(conflict, source)
        }
    }
    val copyCalendar: suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult = remember(controller) {
        { conflict: MorgaDavCalendarConflict, source: MorgaDavCopySource ->
            controller.copyMovedHostedDavCalendar(conflict, source)
        }
    }
    val resolveTeam: suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit = remember(controller) {
        { conflict: MorgaDavTeamConflict, resolution: MorgaDavConflictResolution ->
            controller.resolveHostedDavTeamConflict(conflict, resolution)
        }
    }
    // visibleStatus is null when no status exists yet or when it belongs to another identity.
    MorgaHostedDavConflictControls(
        visibleStatus,
        false,
        synchronize,
        resolveContact,
        resolveCalendar,
        discardMovedContact,
        discardMovedCalendar,
        discardLocalContact,
        discardLocalCalendar,
        copyContact,
        copyCalendar,
        resolveTeam
    )
}
