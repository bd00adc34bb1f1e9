/*
 * Runs the Compose application only when the instance lock is obtained, holding it until exit.
 */
package de.teltedex.caldavmail.desktop

import androidx.compose.ui.window.application

import de.teltedex.caldavmail.domain.acquireDesktopInstanceLock

fun main() {
    acquireDesktopInstanceLock()?.use {
        application(content = ComposableSingletons.appContent)
    }
}
