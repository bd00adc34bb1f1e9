/*
 * Wraps discarding the moved local calendar of a reviewed conflict as a suspend function value
 * that returns nothing and forwards straight to the controller.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict

internal class DiscardCalendarConflictAction(
  private val controller: MorgaCloudController
) : suspend (MorgaDavCalendarConflict) -> Unit {
  override suspend fun invoke(it: MorgaDavCalendarConflict) {
    controller.discardMovedLocalCalendar(it)
  }
}
