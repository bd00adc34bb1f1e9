/*
 * A Compose dispose result that passes -1 to its callback when disposed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class ReportDemandDisposable(
    private val reportDemand: (Int) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        reportDemand(-1)
    }
}
