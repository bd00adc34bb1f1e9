/*
 * Keeps one DesktopPlatformMessageCommands instance across recompositions of the calling
 * composable.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberPlatformMessageCommands(): PlatformMessageCommands {
    return remember { DesktopPlatformMessageCommands() }
}
