package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceContainers

/**
 * Returns the permission result so the caller decides what to do on denial.
 */
internal suspend fun davDeviceCalendarSettingsStep7a(containers: DavDeviceContainers): Boolean = davDeviceCalendarSettingsPermission(containers)
