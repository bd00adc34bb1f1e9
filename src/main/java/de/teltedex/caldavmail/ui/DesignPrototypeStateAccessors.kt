/*
 * Each function pair reads or assigns the value of a Compose MutableState that the caller
 * supplies, so the accessors hold no state of their own and the caller owns every state object. A
 * read made during composition registers the reader, and a write notifies the snapshot system so
 * those readers recompose. Being private and top-level, these functions are visible only within
 * this file.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaLanguage

// Read and write the state values behind the design preview's language, folder,
// compose and calendar controls.

private fun readPrototypeLanguage(languageState: MutableState<MorgaLanguage>): MorgaLanguage =
    languageState.value

/**
 * The language is stored as given, and the next read returns it.
 */
private fun writePrototypeLanguage(languageState: MutableState<MorgaLanguage>, language: MorgaLanguage) {
    languageState.value = language
}

private fun readFoldersExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

private fun writeFoldersExpanded(expandedState: MutableState<Boolean>, expanded: Boolean) {
    expandedState.value = expanded
}

private fun readComposeTo(toState: MutableState<String>): String =
    toState.value

/**
 * Recipient text is stored without trimming or validation, so empty or malformed addresses pass
 * through unchanged, and the same holds for subject, body, cc and bcc.
 */
private fun writeComposeTo(toState: MutableState<String>, to: String) {
    toState.value = to
}

private fun readComposeSubject(subjectState: MutableState<String>): String =
    subjectState.value

private fun writeComposeSubject(subjectState: MutableState<String>, subject: String) {
    subjectState.value = subject
}

private fun readComposeBody(bodyState: MutableState<String>): String =
    bodyState.value

private fun writeComposeBody(bodyState: MutableState<String>, body: String) {
    bodyState.value = body
}

private fun readComposeExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

private fun writeComposeExpanded(expandedState: MutableState<Boolean>, expanded: Boolean) {
    expandedState.value = expanded
}

private fun readComposeCc(ccState: MutableState<String>): String =
    ccState.value

private fun writeComposeCc(ccState: MutableState<String>, cc: String) {
    ccState.value = cc
}

private fun readComposeBcc(bccState: MutableState<String>): String =
    bccState.value

private fun writeComposeBcc(bccState: MutableState<String>, bcc: String) {
    bccState.value = bcc
}

private fun readCalendarView(viewState: MutableState<Int>): Int =
    viewState.value

/**
 * There is no range check, so any Int becomes the calendar view.
 */
private fun writeCalendarView(viewState: MutableState<Int>, view: Int) {
    viewState.value = view
}
