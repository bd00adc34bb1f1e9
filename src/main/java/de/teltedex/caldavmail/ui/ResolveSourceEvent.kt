/*
 * Refuses to proceed unless a copy target is selected, then returns the source event with its
 * files prepared through the cloud controller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController

internal class ResolveSourceEvent(
    private val source: CalendarEvent,
    private val latestCopyTarget: State<AccountCalendarOption?>,
    private val readOnlyMessage: String,
    private val cloudController: MorgaCloudController,
) {
    suspend operator fun invoke(): CalendarEvent {
        // Without a selected copy target the read-only message is raised.
        latestCopyTarget.value
            ?: error(readOnlyMessage)
        // The target is only checked, never passed on.
        return prepareCalendarEventFiles(
            cloudController = cloudController,
            event = source,
        )
    }
}
