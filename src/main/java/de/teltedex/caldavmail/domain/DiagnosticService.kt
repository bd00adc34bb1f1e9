/*
 * Logging and report contract for diagnostics. info, warning and error record events
 * synchronously. The suspend calls change or read the stored diagnostics and return the resulting
 * status. share sends a report such as one returned by createReport.
 */
package de.teltedex.caldavmail.domain

interface DiagnosticService {
    fun info(event: String, detail: String = "", extendedOnly: Boolean = false)
    fun warning(event: String, detail: String = "", extendedOnly: Boolean = false)
    fun error(event: String, error: Throwable, detail: String = "")
    suspend fun status(): DiagnosticStatus
    suspend fun setExtendedEnabled(enabled: Boolean): DiagnosticStatus
    suspend fun clear(): DiagnosticStatus
    suspend fun createReport(): DiagnosticReport
    suspend fun share(report: DiagnosticReport): DiagnosticShareResult
}
