package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.DavDeviceStopAction

internal suspend fun davDeviceCalendarSettingsStep6(
    b: DavDeviceBinding, management: DavDeviceCalendarManagement, activation: DavDeviceCalendarActivation,
    source: DavDeviceSource, calendar: CalendarCollection, containers: DavDeviceContainers,
    failure: MutableState<String?>, choice: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    // A keep-stop with no non-upsert dispatch in flight needs no calendar permission.
    if (!(b.phase == DavDevicePhase.STOPPING && b.stopAction == DavDeviceStopAction.KEEP &&
            b.operations.none { it.state == DavDeviceOperationState.DISPATCHING && it.kind != DavDeviceOperationKind.PUSH_UPSERT }) && !davDeviceCalendarSettingsPermission(containers)) {
        // The early return keeps a denied caller from reaching prepare, resume or stop.
        failure.value = "dav_device.permission"; return
    }
    // Any phase other than STOPPING either starts or resumes activation. STOPPING goes to
    // management.stop, where a false result means work is still pending.
    if (b.phase != DavDevicePhase.STOPPING) {
        // A fresh PREPARING binding with no recorded operations starts over with prepare. Anything
        // else resumes by id and generation, and a Blocked seed result is reported as pending.
        if (b.phase == DavDevicePhase.PREPARING && b.operations.isEmpty()) choice.value = activation.prepare(source, b.direction, calendar.displayName)
        else activation.resume(b.id, b.generation).let { if (it is DavDeviceCalendarSeedResult.Blocked) failure.value = "dav_device.pending" }
    } else if (!management.stop(b.id, checkNotNull(b.stopAction))) failure.value = "dav_device.pending"
}
