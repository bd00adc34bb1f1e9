/*
 * Passes a reviewed calendar conflict and its chosen resolution straight to the controller and
 * suspends until that call finishes, adding no logic of its own.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution

internal suspend fun resolveCalendarConflict(
    controller: MorgaCloudController,
    reviewed: MorgaDavCalendarConflict,
    choice: MorgaDavConflictResolution
) {
    controller.resolveHostedDavCalendarConflict(reviewed, choice)
}
