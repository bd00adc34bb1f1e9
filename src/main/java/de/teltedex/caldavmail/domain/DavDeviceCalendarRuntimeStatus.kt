package de.teltedex.caldavmail.domain

/** Runtime status of one device calendar binding. */
data class DavDeviceCalendarRuntimeStatus(
    val bindingId: String,
    val generation: Long,
    val phase: DavDevicePhase,
    val problems: List<DavDeviceCalendarSyncProblem>,
)
