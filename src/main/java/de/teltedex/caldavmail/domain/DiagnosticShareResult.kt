package de.teltedex.caldavmail.domain

/**
 * Whether sharing a report started, plus a detail text about it.
 */
data class DiagnosticShareResult(
    val started: Boolean,
    val detail: String,
)
