package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.defaultPreferencesStore

/**
 * Runs the calendar runtime for this binding only, with freshly loaded preferences and the flag
 * set true. Without permission it only records the failure key.
 */
internal suspend fun davDeviceCalendarSettingsStep5(
    runtime: DavDeviceCalendarRuntime, b: DavDeviceBinding, containers: DavDeviceContainers, failure: MutableState<String?>,
) { if (!davDeviceCalendarSettingsPermission(containers)) failure.value = "dav_device.permission" else runtime.run(defaultPreferencesStore().load(), true, b.id) }
