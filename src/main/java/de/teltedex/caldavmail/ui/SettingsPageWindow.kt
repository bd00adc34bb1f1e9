/*
 * Single-method interface that shows settings content along with a back callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

internal fun interface SettingsPageWindow {
    @Composable
    fun Show(onBack: () -> Unit, content: @Composable () -> Unit)
}
