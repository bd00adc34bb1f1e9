/*
 * Forwards a calendar conflict to the controller's discardMovedHostedDavCalendar and suspends
 * until that call returns.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict

internal suspend fun discardMovedCalendarConflict(
    controller: MorgaCloudController,
    conflict: MorgaDavCalendarConflict
) {
    controller.discardMovedHostedDavCalendar(conflict)
}
