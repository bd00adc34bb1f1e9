package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceContainers

/**
 * Same check as step 7a, kept as its own entry point.
 */
internal suspend fun davDeviceCalendarSettingsStep7b(containers: DavDeviceContainers): Boolean = davDeviceCalendarSettingsPermission(containers)
