/*
 * Opens an event's attachment, first swapping in a cloud-loaded version when the attachment
 * carries a team file.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.openCalendarAttachment

internal class OpenEventAttachmentAction(
    private val event: CalendarEvent,
    private val cloudController: MorgaCloudController,
) {
    suspend operator fun invoke(attachment: CalendarEventAttachment) {
        // A team calendar's file is fetched from the cloud first.
        openCalendarAttachment(
            if (attachment.teamFile != null) {
                // The team calendar id is calendarId without its "team-calendar:" prefix, e.g.
                // "team-calendar:42" becomes "42"; an id lacking the prefix passes unchanged.
                cloudController.loadTeamCalendarAttachment(event.calendarId.removePrefix("team-calendar:"), attachment)
            } else attachment,
        )
    }
}
