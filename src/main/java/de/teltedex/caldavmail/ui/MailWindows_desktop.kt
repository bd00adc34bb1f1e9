/*
 * Desktop implementation of the mail window hooks. It reports separate windows as supported, gives
 * an optional horizontal resize cursor, and opens each mail window at 980 by 760 dp. Each window
 * sets the app icons and wraps its content in a clipboard provider.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.Cursor

fun platformMailWindowsSupported(): Boolean = true

/**
 * When active, the east-resize cursor also overrides icons set by child elements. When inactive,
 * the default icon applies and children keep their own icons.
 */
fun Modifier.desktopMailResizeCursor(active: Boolean): Modifier =
    pointerHoverIcon(
        icon = if (active) {
            PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))
        } else {
            PointerIcon.Default
        },
        overrideDescendants = active,
    )

@Composable
fun PlatformMailWindow(
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(width = 980.dp, height = 760.dp),
        title = title,
    ) {
        ApplyDesktopWindowIcons(window)
        DesktopClipboardProvider(content)
    }
}
