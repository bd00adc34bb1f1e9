/*
 * Shows small body-text notices when a mail invitation or cancellation does not match the calendar
 * event or occurrence it would be assigned to. Each composable compares UID, organizer and
 * sequence and emits one Text per mismatch. Organizers are compared case-insensitively, and the
 * sequence notice appears only when the UIDs also differ. A null invitation renders nothing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationOccurrenceAssignment
import de.teltedex.caldavmail.domain.calendarBaseUid

@Composable
internal fun CancellationAssignmentWarnings(
    invitation: CalendarInvitationDetails?,
    event: CalendarEvent
) {
    // Without invitation details there is nothing to compare, so no notice is shown.
    if (invitation == null) return
    // The event's base UID is compared, so an event whose base UID equals the invitation UID
    // raises no UID notice.
    if (calendarBaseUid(event) != invitation.uid) {
        Text(
            text = tr("calendar.cancellation_assignment_uid_notice"),
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (!event.organizer.equals(invitation.organizer, ignoreCase = true)) {
        Text(
            text = tr(
                "calendar.cancellation_assignment_organizer_notice",
                "mail" to invitation.organizer,
                "calendar" to event.organizer
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // A sequence mismatch is reported only together with a UID mismatch; the same UID with
    // sequences 2 and 3 shows nothing here.
    if (calendarBaseUid(event) != invitation.uid && event.sequence != invitation.sequence) {
        Text(
            text = tr(
                "calendar.cancellation_assignment_revision_notice",
                "mail" to invitation.sequence,
                "calendar" to event.sequence
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun InvitationAssignmentWarnings(
    invitation: CalendarInvitationDetails?,
    candidate: InvitationOccurrenceAssignment
) {
    // A blank target organizer suppresses every notice below, not just the organizer one.
    if (invitation == null || candidate.targetOrganizer.isBlank()) return
    if (candidate.targetUid != invitation.uid) {
        Text(
            text = tr("invitation.assignment_uid_notice"),
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (
        !candidate.targetOrganizer.equals(invitation.organizer, ignoreCase = true)
    ) {
        Text(
            text = tr(
                "invitation.assignment_organizer_notice",
                "mail" to invitation.organizer,
                "calendar" to candidate.targetOrganizer
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // This mirrors the cancellation rule: a differing sequence counts only when the target UID
    // also differs.
    if (
        candidate.targetUid != invitation.uid &&
        candidate.targetSequence != invitation.sequence
    ) {
        Text(
            text = tr(
                "invitation.assignment_revision_notice",
                "mail" to invitation.sequence,
                "calendar" to candidate.targetSequence
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
