package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.VaultPreference
import java.util.concurrent.CancellationException

/**
 * Setzt ein einzelnes Vault-Häkchen lokal und übernimmt den neuen Wert
 * in den UI-Zustand; schlägt das Speichern fehl, wird saveFailed gesetzt.
 */
internal suspend fun setVaultLocalPreference(
    controller:       MorgaCloudController,
    key:              VaultPreference,
    next:             Boolean,
    localState:       MutableState<Boolean>,
    saveFailedState:  MutableState<Boolean>)
{
    try {
        controller.setVaultPreferenceLocal(key, next)
        // The UI value changes only after the save returns, so the checkbox never shows a value
        // that was not stored.
        localState.value = next
        saveFailedState.value = false
    } catch (exception: CancellationException) {
        // Rethrown so that cancelling the coroutine ends it rather than being reported as a failed
        // save.
        throw exception
    } catch (_: Exception) {
        // localState keeps its previous value here.
        saveFailedState.value = true
    }
}
