package de.teltedex.caldavmail.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarSummary

@Composable
internal fun TeamCalendarSharingDialog(
    controller: MorgaCloudController,
    member: TeamCalendarMember,
    calendar: TeamCalendarSummary,
    onDismiss: () -> Unit,
    onSharedChanged: (Boolean) -> Unit,
) {
    // Whichever label is shown below, a click always runs the same saveTeamCalendarMember call for
    // this calendar and member. Only the wording changes, not the action.
    OutlinedButton(
        onClick = {
            runOperation { controller.saveTeamCalendarMember(calendar, member) }
        },
    ) {
        Text(
            tr(
                // Without sharing rights and no contact entered, the button only publishes the calendar.
                if (!canManageSharing && contactEmail == null) {
                    "team_calendar.publish_now"
                } else {
                    "team_calendar.save_access"
                },
            ),
        )
    }
}
