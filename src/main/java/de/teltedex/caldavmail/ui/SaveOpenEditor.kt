package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State

/**
 * Runs the open page's editor save hook and returns its result.
 */
private suspend fun saveOpenEditor(saveOpenEditorDelegate: State<suspend () -> Boolean>): Boolean =
    saveOpenEditorDelegate.value()
