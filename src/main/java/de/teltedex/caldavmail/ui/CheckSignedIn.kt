/*
 * Publishes into the produced Boolean state whether a saved cloud session loads; any load error
 * counts as signed out.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

private suspend fun ProduceStateScope<Boolean>.checkSignedIn(
    cloudController: MorgaCloudController,
) {
    value = try {
        cloudController.loadSavedSession() != null
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        false
    }
}
