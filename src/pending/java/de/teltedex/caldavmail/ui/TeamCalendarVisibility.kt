package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.TeamCalendarFeed

/**
 * Equality of this data class also compares the setCalendarVisibility lambda by reference, so a
 * fresh lambda makes otherwise identical values unequal.
 */
internal data class TeamCalendarWorkspace(
    val sourceCalendarCount: Int,
    val localVisibleCalendarCount: Int,
    val localHiddenCalendarCount: Int,
    val receivedCalendarCount: Int,
    val receivedVisibleCalendarCount: Int,
    val receivedHiddenCalendarCount: Int,
    val pendingSyncCount: Int,
    val syncErrorCount: Int,
    val isSyncRunning: Boolean,
    val accountBusy: Boolean,
    val showCalendarVisibilityControls: Boolean,
    val setCalendarVisibility: (String, Boolean) -> Unit,
)

private val LocalTeamCalendarWorkspace = staticCompositionLocalOf<TeamCalendarWorkspace> {
    /**
     * Reading this local outside a provider throws at once. Because it is static, a new provided
     * value recomposes the whole providing subtree.
     */
    error("Missing team calendar workspace")
}

// Falls back to a generic label with the last six id characters when the calendar has no name.
internal fun teamCalendarName(calendar: TeamCalendarFeed, i18n: MorgaI18n): String =
    calendar.name.ifBlank { i18n.text("team_calendar.anonymous_calendar", mapOf("id" to calendar.id.takeLast(6))) }

@Composable
internal fun teamCalendarName(calendar: TeamCalendarFeed): String =
    teamCalendarName(calendar, LocalMorgaI18n.current)

@Composable
internal fun teamCalendarGroupName(calendars: List<TeamCalendarFeed>): String {
    // Callers must pass a non-empty list, because first() throws on an empty one. With two or more
    // calendars, the label comes from the first entry's owner id alone.
    val first = calendars.first()
    return if (calendars.size == 1) {
        teamCalendarName(first)
    } else {
        // takeLast(6) keeps only the tail, so "owner-123456" gives "123456". An id shorter than
        // six characters is kept whole.
        tr("team_calendar.received_group", "id" to first.ownerId.takeLast(6))
    }
}

@Composable
internal fun CalendarVisibilityButton(
    visible: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // The label names the action a tap performs, not the current state: a visible calendar is
    // announced as "hide".
    val description = tr(if (visible) "settings.calendar_hide" else "settings.calendar_show")
    IconToggleButton(
        checked = visible,
        onCheckedChange = onChange,
        enabled = enabled,
        modifier = Modifier
            .size(36.dp)
            .semantics { contentDescription = description },
    ) {
        // The icon has no description because the button's semantics already carries one. Giving
        // both would announce it twice.
        MorgaIcon(
            if (visible) MorgaSymbol.Visible else MorgaSymbol.Hidden,
            null,
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun ErrorPanel(error: String, onCancel: () -> Unit) {
    Card(colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                MorgaIcon(MorgaSymbol.Warning, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                Text(error, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.End)) { Text(tr("common.cancel")) }
        }
    }
}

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

@Composable
private fun DeleteDialog(title: String, body: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The error color marks this confirm button as the destructive choice.
                Text(
                    tr("common.delete"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}
