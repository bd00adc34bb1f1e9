/*
 * Wraps resolving a reviewed team conflict with a chosen resolution as a suspend function value
 * that forwards both to the controller and returns nothing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

internal class ResolveTeamConflictAction(
  private val controller: MorgaCloudController
) : suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit {
  override suspend fun invoke(
    reviewed: MorgaDavTeamConflict,
    choice: MorgaDavConflictResolution
  ) {
    controller.resolveHostedDavTeamConflict(reviewed, choice)
  }
}
