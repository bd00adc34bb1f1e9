/*
 * Resets the created credential and the settings snapshot, then passes a hosted settings reload to
 * runHostedDavWork together with the shared busy and error states. Each state is a MutableState
 * handed in from outside, so the reload writes into the same snapshot object that is cleared here.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCreatedCredential
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

internal class HostedDavCreateAction(
  private val created: MutableState<MorgaDavCreatedCredential?>,
  private val snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
  private val controller: MorgaCloudController,
  private val userId: String,
  private val davUnlocked: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(receiver: CoroutineScope) {
    // Clear the shown credential and snapshot, then reload through the work helper.
    created.value = null
    // Both values are cleared before the reload is built, so the snapshot holds only what the
    // reload writes next.
    snapshot.value = null
    runHostedDavWork(
      scope, busy, error, HostedDavReloadAction(controller, userId, davUnlocked, snapshot)
    )
  }
}
