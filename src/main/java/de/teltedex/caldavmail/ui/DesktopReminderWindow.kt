/*
 * Shows a reminder in a desktop window of its own, kept above other windows. DesktopReminderWindow
 * opens a centred, non-resizable window 420 dp wide, sets its icons and draws
 * DesktopReminderContent inside MorgaMailTheme. MorgaMailTheme maps the MorgaAppearance colours
 * onto a light Material colour scheme. The content stacks the title, the details and an optional
 * context line, then a right-aligned row with the caller's action and a close button. Both the
 * window's close request and that button call the same onClose.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

/** The app's Material theme with the MOrga palette, for windows of their own (reminders). */
@Composable
fun MorgaMailTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = MorgaAppearance.blue,
            secondary = MorgaAppearance.ink,
            background = MorgaAppearance.background,
            onBackground = MorgaAppearance.ink,
            surface = MorgaAppearance.paper,
            onSurface = MorgaAppearance.ink,
            onSurfaceVariant = MorgaAppearance.muted,
            error = MorgaAppearance.danger,
            outline = MorgaAppearance.line,
        ),
        content = content,
    )
}

@Composable
fun DesktopReminderWindow(
    heading: String,
    title: String,
    details: String,
    context: String,
    onClose: () -> Unit,
    height: Dp = 252.dp,
    action: @Composable () -> Unit = {},
) {
    // The close label is looked up here and handed to the content as plain text.
    val close = tr("common.close")
    // Closing is left to the caller: a Compose desktop Window stays open until onClose takes it
    // out of the composition.
    Window(
        onCloseRequest = onClose,
        title = "MOrga · $heading",
        state = rememberWindowState(position = WindowPosition(Alignment.Center), width = 420.dp, height = height),
        alwaysOnTop = true,
        resizable = false,
    ) {
        ApplyDesktopWindowIcons(window)
        MorgaMailTheme {
            DesktopReminderContent(title, details, context, close, onClose, action)
        }
    }
}

@Composable
fun DesktopReminderContent(
    title: String,
    details: String,
    context: String,
    close: String,
    onClose: () -> Unit,
    action: @Composable () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(details, style = MaterialTheme.typography.bodyMedium)
            // A blank context adds no text at all, so the column's 8 dp spacing leaves no empty
            // gap.
            if (context.isNotBlank()) {
                Text(context, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.align(Alignment.End),
            ) {
                // The caller's action comes first, so the close button stays last in the row.
                // FlowRow moves the buttons to a new line when they don't fit the width.
                action()
                Button(onClick = onClose) { Text(close) }
            }
        }
    }
}
