/*
 * Shares an event as a calendar file: it prepares the event's files, converts the event for
 * sharing, serializes it on the Default dispatcher, then passes a file name and the bytes to the
 * share callback.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.forCalendarSharing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareEventFile(
    private val event: CalendarEvent,
    private val shareCalendarFile: suspend (fileName: String, bytes: ByteArray) -> Unit,
    private val cloudController: MorgaCloudController,
) {
    suspend operator fun invoke() {
        val prepared = prepareCalendarEventFiles(cloudController, event)
        val shareEvent = prepared.forCalendarSharing()
        val bytes = withContext(Dispatchers.Default) {
            CalendarFileBytes(shareEvent).bytes()
        }
        shareCalendarFile(
            "${event.title.ifBlank { "MOrga" }}.ics",
            bytes,
        )
    }
}
