/*
 * Holds the cloud import decision; calendarImportCloudTarget leaves userId null only when enabled
 * is false.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarImportCloudTarget(
    val enabled: Boolean,
    val userId: String?,
)
