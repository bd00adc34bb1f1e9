/*
 * Builds a warning option pane and its dialog with the app's window icons.
 * showDesktopWarningDialog shows that dialog and returns the chosen option as an Int.
 */
package de.teltedex.caldavmail.ui

import javax.swing.JDialog
import javax.swing.JOptionPane

fun createDesktopWarningDialog(
    message: String,
    title: String,
    confirm: Boolean,
): Pair<JOptionPane, JDialog> {
    val pane = JOptionPane(
        message, JOptionPane.WARNING_MESSAGE,
        if (confirm) JOptionPane.YES_NO_OPTION else JOptionPane.CLOSED_OPTION,
    )
    return pane to pane.createDialog(null, title).apply {
        iconImages = desktopWindowIconImages()
    }
}

fun showDesktopWarningDialog(
    message: String,
    title: String,
    confirm: Boolean = false,
): Int {
    val (pane, dialog) = createDesktopWarningDialog(message, title, confirm)
    return try {
        dialog.isVisible = true
        // Making the modal dialog visible blocks until it closes. A non-Int value, as when the
        // window is closed, maps to CLOSED_OPTION.
        pane.value as? Int ?: JOptionPane.CLOSED_OPTION
    } finally {
        dialog.dispose()
    }
}
