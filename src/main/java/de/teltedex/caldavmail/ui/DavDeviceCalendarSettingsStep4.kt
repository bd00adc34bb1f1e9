package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceSource

/**
 * Checks calendar permission before preparing activation. On refusal it sets the failure key and
 * leaves choice untouched. Otherwise choice holds the prepared activation for the current
 * direction and calendar display name.
 */
internal suspend fun davDeviceCalendarSettingsStep4(
    activation: DavDeviceCalendarActivation, source: DavDeviceSource, calendar: CalendarCollection,
    containers: DavDeviceContainers, failure: MutableState<String?>,
    direction: MutableState<DavDeviceDirection>, choice: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    // Permission is checked on every call, never cached, so a revoked grant is caught at this
    // step.
    if (!davDeviceCalendarSettingsPermission(containers)) failure.value = "dav_device.permission"
    else choice.value = activation.prepare(source, direction.value, calendar.displayName)
}
