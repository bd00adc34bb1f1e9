/*
 * Provides two building blocks for the team calendar sharing screens: an icon button that opens
 * sharing for a named calendar, and a list of a calendar's members. The list loads its members
 * through the supplied load function whenever id or revision changes, but only when a saved
 * session exists and its vault is unlocked. In publication mode the list also states whether the
 * calendar is private or read-only and shows members by email first.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarPublicationTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun CalendarPublicationShareButton(
    name: String,
    onClick: () -> Unit
) {
    // The translated title serves as the button's accessibility label, and the icon has no
    // description of its own, so screen readers get the label once.
    val label = tr("team_calendar.sharing_title", "name" to name)
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = label }
    ) {
        Icon(Icons.Default.Share, contentDescription = null)
    }
}

@Composable
internal fun CalendarShareMemberList(
    id: String,
    revision: Int,
    publication: Boolean = false,
    load: suspend () -> TeamCalendarSharing
) {
    // Members stay null until a load succeeds. The state is keyed on id only, so a revision change
    // keeps the old list visible until the reload finishes.
    var members by remember(id) {
        mutableStateOf<List<TeamCalendarMember>?>(null)
    }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // The controller is created once per composition of this list and is used only for the session
    // and vault checks.
    val controller = remember { defaultMorgaCloudController() }
    // Callers bump revision to force a reload for the same id. With no saved session or a locked
    // vault the effect returns without loading, leaving the list and error unchanged.
    LaunchedEffect(id, revision) {
        val session = controller.loadSavedSession()
            ?: return@LaunchedEffect
        if (!controller.isVaultUnlocked(
                session
            )
        ) {
            return@LaunchedEffect
        }
        try {
            members = load().members
            // A successful load clears an earlier error.
            error = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            error = safeUiError(problem)
        }
    }
    val recipients = members
    // Only a loaded, empty list counts as private; while members are still null the read-only text
    // is shown.
    if (publication) {
        Text(
            tr(
                if (recipients?.isEmpty() == true) "team_calendar.publication_private"
                else "team_calendar.publication_read_only"
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Nothing more is drawn while members are unloaded or empty.
    if (!recipients.isNullOrEmpty()) {
        Text(
            tr("team_calendar.recipients"),
            style = MaterialTheme.typography.labelMedium
        )
        Column(
            modifier = (if (recipients.size > 6) {
                Modifier.heightIn(max = 264.dp)
                    .verticalScroll(rememberScrollState())
            } else Modifier).fillMaxWidth()
        ) {
            recipients.forEach { member ->
                Column(
                    modifier = Modifier.heightIn(min = 44.dp)
                ) {
                    Text(
                        if (publication) {
                            member.email.ifBlank { member.name }
                        } else {
                            member.name.ifBlank { member.email }
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        teamCalendarRoleLabel(member.role),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
