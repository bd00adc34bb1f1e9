/*
 * Pairs a ReaderImageAction with a label string, kept beside the action's own progressKey.
 */
package de.teltedex.caldavmail.ui

data class ReaderImageActionProgress(
    val action: ReaderImageAction,
    val label: String,
)
