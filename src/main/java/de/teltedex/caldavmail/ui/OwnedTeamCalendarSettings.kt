/*
 * Gates renaming of team calendars and draws the Compose form that creates one. The form keeps the
 * name, a pending record id, an in-flight flag and error text as remembered state. A click reuses
 * or mints the id and calls the controller in a coroutine; success clears the id and name and
 * passes the result to onCreated.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.calendarOriginalsEnabled
import de.teltedex.caldavmail.domain.newCalendarRecordId

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Returns true only when originals are enabled and the feed is a verified "team" calendar with
 * role "owner" and a non-blank ownerId; any failed check gives false.
 */
fun canRenameOwnedTeamCalendar(
    calendar: TeamCalendarFeed,
    originalsEnabled: Boolean = calendarOriginalsEnabled
): Boolean = originalsEnabled &&
    calendar.kind == "team" &&
    calendar.role == "owner" &&
    !calendar.unverified &&
    calendar.ownerId.isNotBlank()

@Composable
fun TeamCalendarCreation(
    controller: MorgaCloudController,
    enabled: Boolean,
    onCreated: (TeamCalendarSummary) -> Unit
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var pendingId by remember { mutableStateOf<String?>(null) }
    // While true, both the field and the button are disabled, so no second request can start with
    // the same id.
    var creating by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    val failureLabel = tr("team_calendar.calendars_failed")
    // An edit over 120 characters or containing a line break is dropped whole, leaving the
    // previous value instead of a truncated one.
    OutlinedTextField(
        value = name,
        onValueChange = {
            if (it.length <= 120 && '\n' !in it && '\r' !in it) name = it
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && !creating,
        label = { Text(tr("team_calendar.calendar_name")) },
        singleLine = true
    )
    OutlinedButton(
        enabled = enabled && !creating && name.isNotBlank(),
        onClick = {
            // Keep the same record id across retries until creation succeeds.
            val id = pendingId ?: newCalendarRecordId().also { pendingId = it }
            creating = true
            failure = null
            scope.launch {
                try {
                    val calendar = controller.createTeamCalendar(id, name)
                    pendingId = null
                    name = ""
                    onCreated(calendar)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine ends quietly rather than
                    // being shown as a failure.
                    throw error
                } catch (error: Exception) {
                    // Falls back to the translated label when the exception carries no message;
                    // pendingId stays set for the retry.
                    failure = error.message ?: failureLabel
                } finally {
                    creating = false
                }
            }
        }
    ) { Text(tr(if (pendingId == null) "team_calendar.create_calendar" else "team_calendar.retry_create")) }
    // The error stays visible until the next click resets it to null.
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
