/*
 * Builds the desktop app's single window, creating the preferences store, mail list settings and
 * notes-close helper once and passing them to the app UI inside a clipboard provider. A close
 * request first needs the outbox to agree, checked in a blocking call. Then, on a coroutine, view
 * and mail-list settings are flushed, the user is asked to confirm if either flush failed, and the
 * app exits only once notes are saved. The closing flag ignores repeated close requests while this
 * runs.
 */
package de.teltedex.caldavmail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState

import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.ApplyDesktopWindowIcons
import de.teltedex.caldavmail.ui.DesktopClipboardProvider
import de.teltedex.caldavmail.ui.DesktopMailListSettings
import de.teltedex.caldavmail.ui.showDesktopWarningDialog
import de.teltedex.caldavmail.ui.NotesWindowClose
import de.teltedex.caldavmail.ui.flushNotesViewPreferences

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal object ComposableSingletons {
  val appContent: @Composable
  ApplicationScope.() -> Unit = {
        val closeScope = rememberCoroutineScope()
        val preferences = remember { defaultPreferencesStore() }
        val mailList = remember { DesktopMailListSettings(preferences) }
        val notesClose = remember { NotesWindowClose() }
        var closing by remember { mutableStateOf(false) }
        val windowState = WindowState(size = DpSize(1320.dp, 820.dp))
        Window(
            onCloseRequest = {
                // Compose-Desktop erwartet hier eine synchrone Entscheidung,
                // daher wird der Postausgang blockierend auf das Schließen vorbereitet.
                if (!closing && runBlocking { defaultMailOutbox().prepareToClose() }) {
                    // Set before launching, so a second close request during the coroutine fails
                    // the !closing check and cannot start a parallel shutdown.
                    closing = true
                    closeScope.launch {
                        try {
                            // Both flushes run before the result check, so the mail list is still
                            // flushed when saving the view settings fails.
                            val viewSaved = flushNotesViewPreferences()
                            val mailListSaved = mailList.flush()
                            if (!viewSaved || !mailListSaved) {
                                // Only a dialog result of 0 counts as confirmation; any other
                                // result ends the coroutine and leaves the window open.
                                val proceed =
                                    showDesktopWarningDialog(
                                        "Die Ansichtseinstellungen konnten nicht gespeichert werden. Trotzdem schließen?",
                                        title = "MOrga",
                                        confirm = true,
                                    ) == 0
                                if (!proceed) return@launch
                            }
                            // The app exits only if the notes save succeeds; otherwise the window
                            // stays open and shows a warning.
                            if (notesClose.save()) {
                                exitApplication()
                            } else {
                                showDesktopWarningDialog(
                                    "Notizen konnten noch nicht gespeichert werden. Bitte den Notizenbereich prüfen.",
                                    title = "MOrga Notes",
                                )
                            }
                        } finally {
                            // Reset on every outcome, including cancel and exceptions, so a later
                            // close request can run the sequence again.
                            closing = false
                        }
                    }
                }
            },
            state = windowState,
            title = "MOrga",
        ) {
            ApplyDesktopWindowIcons(window)
            DesktopClipboardProvider {
                // The close handler uses these same remembered instances, so the UI and shutdown
                // share their state.
                CalDavMailApp(
                    preferences = preferences,
                    mailList = mailList,
                    notesClose = notesClose,
                )
            }
        }
    }

}
