/*
 * Describes the prompts a reply to an invitation can need before it continues. Each variant
 * carries the data to show and a confirm callback to run with the user's choice.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationOccurrenceAssignment
import de.teltedex.caldavmail.domain.InvitationOrganizerConflict

sealed interface InvitationReplyPrompt {
    /**
     * confirm takes no arguments, so the prompt can only be accepted or dropped.
     */
    data class Organizer(
        val conflict: InvitationOrganizerConflict,
        val confirm: () -> Unit
    ) : InvitationReplyPrompt

    /**
     * invitation may be null, and confirm receives the chosen candidate plus a Boolean flag.
     */
    data class Occurrence(
        val invitation: CalendarInvitationDetails?,
        val candidates: List<InvitationOccurrenceAssignment>,
        val confirm: (InvitationOccurrenceAssignment, Boolean) -> Unit
    ) : InvitationReplyPrompt

    /**
     * The stored events a cancellation may belong to (CalendarCancellationNotFound); confirm removes
     * the chosen one.
     */
    data class Cancellation(
        val invitation: CalendarInvitationDetails,
        val candidates: List<CalendarEvent>,
        val confirm: (CalendarEvent) -> Unit
    ) : InvitationReplyPrompt
}
