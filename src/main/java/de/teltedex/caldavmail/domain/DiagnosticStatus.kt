package de.teltedex.caldavmail.domain

/**
 * Extended diagnostics state, its end time in epoch milliseconds, and the stored size.
 */
data class DiagnosticStatus(
    val extendedEnabled: Boolean,
    val extendedUntilEpochMillis: Long,
    val storedBytes: Long,
)
