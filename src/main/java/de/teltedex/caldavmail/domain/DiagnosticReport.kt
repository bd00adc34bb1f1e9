package de.teltedex.caldavmail.domain

/**
 * Location and byte size of a generated diagnostic report file.
 */
data class DiagnosticReport(
    val path: String,
    val sizeBytes: Long,
)
