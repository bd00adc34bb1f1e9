package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument

import java.util.concurrent.CancellationException

// Kopiert eine Seite in die Zwischenablage und setzt den Haekchen-Hinweis; bei einem
// Fehler wird eine Meldung gesetzt, der Kopier-Status wird in jedem Fall zurueckgesetzt.
internal suspend fun copyPageToClipboard(
    page: NoteDocument,
    imageLabel: String,
    i18n: MorgaI18n,
    clipboardSource: NotesClipboardSource,
    copiedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    copyingState: MutableState<Boolean>,
) {
    try {
        copyNotesPageContent(page, imageLabel, { clipboardSource.tryExportHtml(imageLabel) })
        // Set only when copying succeeded; a failure leaves the hint unchanged.
        copiedState.value = true
    } catch (cancelledException: CancellationException) {
        throw cancelledException
    } catch (e: Exception) {
        errorState.value = i18n.text("notes.copy_failed")
    } finally {
        copyingState.value = false
    }
}
