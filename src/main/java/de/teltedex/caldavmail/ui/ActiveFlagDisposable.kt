/*
 * Resets a shared Compose boolean flag to false when its disposable effect leaves composition.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ActiveFlagDisposable(
    private val active: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
    }
}
