package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Binds the event's calendar id so callers only pass the attachment; every attachment opened
 * through one instance resolves against that same calendar.
 */
private class OpenEventAttachmentAction(
    private val event: CalendarEvent,
    private val cloudController: MorgaCloudController,
) {
    suspend operator fun invoke(attachment: CalendarEventAttachment) {
        openEventAttachment(
            cloudController = cloudController,
            calendarId = event.calendarId,
            attachment = attachment,
        )
    }
}
