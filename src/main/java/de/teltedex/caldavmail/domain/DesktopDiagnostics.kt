/*
 * Exposes the desktop diagnostic singleton, its extended-logging duration and its support
 * recipient.
 */
package de.teltedex.caldavmail.domain

fun defaultDiagnosticService(): DiagnosticService {
    return DesktopDiagnosticService
}

internal const val EXTENDED_DURATION_MILLIS = 24 * 60 * 60 * 1000L

internal const val SUPPORT_EMAIL = "diagnostics@support.example"
