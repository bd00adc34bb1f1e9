/*
 * Wraps discarding the moved local contact of a reviewed conflict as a suspend function value that
 * forwards each call to the controller.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal class DiscardContactConflictAction(
  private val controller: MorgaCloudController
) : suspend (MorgaDavContactConflict) -> Unit {
  override suspend fun invoke(it: MorgaDavContactConflict) {
    controller.discardMovedLocalContact(it)
  }
}
