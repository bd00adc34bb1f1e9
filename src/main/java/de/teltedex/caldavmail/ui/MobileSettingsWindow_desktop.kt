/*
 * Shows settings content in a modal dialog on desktop, where back press calls onBack and clicks
 * outside do not close it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun SettingsPageNativeWindow(
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    // Turning off the platform default width lets the content size itself.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        ),
        content = content
    )
}
