/*
 * Binds a controller, a user id and two states into a no-argument suspend action that reloads
 * hosted settings, which is the form HostedDavCreateAction passes to runHostedDavWork.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal class HostedDavReloadAction(
  private val controller: MorgaCloudController,
  private val userId: String,
  private val davUnlocked: MutableState<Boolean>,
  private val snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>
) : suspend () -> Unit {
  override suspend fun invoke() {
    reloadHostedDavSettings(controller, userId, davUnlocked, snapshot)
  }
}
