/*
 * Wraps the controller's hosted contact copy as a suspend function value that takes a reviewed
 * contact conflict and a copy source.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopySource

internal class CopyContactConflictAction(
  private val controller: MorgaCloudController
) : suspend (MorgaDavContactConflict, MorgaDavCopySource) ->
    de.teltedex.caldavmail.domain.MorgaDavCopyResult {
  override suspend fun invoke(
    reviewed: MorgaDavContactConflict,
    source: MorgaDavCopySource
  ) : de.teltedex.caldavmail.domain.MorgaDavCopyResult {
    // Keeps no state: each call forwards both arguments and returns the controller's result
    // unchanged.
    return controller.copyMovedHostedDavContact(reviewed, source)
  }
}
