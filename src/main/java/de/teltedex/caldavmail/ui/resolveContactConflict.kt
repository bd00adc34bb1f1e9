/*
 * Passes a reviewed contact conflict and its chosen resolution straight to the controller and
 * suspends until that call finishes, adding no logic of its own.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal suspend fun resolveContactConflict(
    controller: MorgaCloudController,
    reviewed: MorgaDavContactConflict,
    choice: MorgaDavConflictResolution
) {
    controller.resolveHostedDavContactConflict(reviewed, choice)
}
