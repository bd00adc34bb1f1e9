/*
 * Wraps the controller's hosted calendar copy as a suspend function value that takes a reviewed
 * calendar conflict and a copy source.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavCopySource

internal class CopyCalendarConflictAction(
  private val controller: MorgaCloudController
) : suspend (MorgaDavCalendarConflict, MorgaDavCopySource) ->
    de.teltedex.caldavmail.domain.MorgaDavCopyResult {
  override suspend fun invoke(
    reviewed: MorgaDavCalendarConflict,
    source: MorgaDavCopySource
  ) : de.teltedex.caldavmail.domain.MorgaDavCopyResult {
    // Both arguments pass through unchanged, and the controller's result is returned as it is.
    return controller.copyMovedHostedDavCalendar(reviewed, source)
  }
}
