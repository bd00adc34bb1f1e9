/*
 * Enables the original preview on desktop only when a system property is exactly "true" and
 * APPDATA is an absolute path. Its canonical form must also contain a runtime-data directory
 * directly followed by one whose name starts with all076-, both compared case-insensitively. If
 * canonical resolution throws, the result is false.
 */
package de.teltedex.caldavmail.domain

import java.io.File

internal fun platformCalendarOriginalPreviewEnabled(): Boolean =
    calendarOriginalWindowsPreviewAllowed(
        System.getProperty("morga.calendarOriginalPreview"),
        System.getenv("APPDATA"),
    )

internal fun calendarOriginalWindowsPreviewAllowed(
    request: String?,
    appData: String?,
): Boolean {
    if (request != "true" || appData.isNullOrBlank()) {
        return false
    }
    val directory = File(appData)
    if (!directory.isAbsolute) {
        return false
    }
    val path = runCatching {
        directory.canonicalFile.toPath().map { it.toString() }
    }.getOrNull() ?: return false
    return path.zipWithNext().any { (parent, child) ->
        parent.equals("runtime-data", ignoreCase = true) &&
            child.startsWith("all076-", ignoreCase = true)
    }
}

internal fun platformCalendarOriginalPreviewApiRequest(): String? =
    System.getProperty("morga.calendarOriginalApiUrl")
