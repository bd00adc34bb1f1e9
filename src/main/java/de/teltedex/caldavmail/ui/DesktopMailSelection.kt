package de.teltedex.caldavmail.ui

/**
 * The anchor is the fixed end for range selection and may be null.
 */
data class DesktopMailSelection(
    val ids: Set<String>,
    val anchor: String?,
)
