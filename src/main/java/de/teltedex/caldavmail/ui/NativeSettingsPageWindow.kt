/*
 * Provides the settings page window by handing the back callback and content straight to
 * SettingsPageNativeWindow.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

internal object NativeSettingsPageWindow : SettingsPageWindow {
    @Composable
    override fun Show(onBack: () -> Unit, content: @Composable () -> Unit) {
        SettingsPageNativeWindow(onBack = onBack, content = content)
    }
}
