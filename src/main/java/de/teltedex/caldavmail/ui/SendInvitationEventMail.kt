/*
 * Builds a team-calendar invitation and passes it, with the previous event version, to
 * sendEventMail. The team is the option id with its prefix removed; an id without the prefix is
 * used whole. The record id replaces the event's resource id before the cloud controller loads the
 * invitation files.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.forTeamInvitation

// Laedt fuer einen Team-Kalendertermin die Einladungsdaten aus der Cloud und
// versendet die Termin-Mail. Werden Einladungen verschickt, wird der Absender
// aus den Teilnehmern entfernt.
internal suspend fun sendInvitationEventMail(
    invitationAccount: AccountDraft?,
    cloudController: MorgaCloudController,
    option: AccountCalendarOption,
    base: CalendarEvent,
    recordId: String,
    edit: CalendarEventEdit,
    original: CalendarEvent?,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
) {
    // Throws IllegalArgumentException if no invitation account is given.
    val organizer = requireNotNull(invitationAccount)
    val team = option.id.removePrefix("team-calendar:")
    val teamEvent = base.copy(resourceId = recordId).forTeamInvitation()
    // The organizer's address is removed from the attendees, ignoring case, only when invitations
    // are sent.
    val invitation = cloudController.loadTeamCalendarInvitationFiles(team, teamEvent).let { draft ->
        if (edit.sendInvitation) draft.copy(
            attendees = draft.attendees.filterNot { it.equals(organizer.emailAddress, ignoreCase = true) },
        ) else draft
    }
    val previous = original?.forTeamInvitation()
    sendEventMail(noInvitationAccountText, messageSender, calendarMailNotices, edit, previous, invitation, organizer)
}
