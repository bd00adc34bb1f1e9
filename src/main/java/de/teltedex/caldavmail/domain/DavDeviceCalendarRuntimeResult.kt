package de.teltedex.caldavmail.domain

/** Outcome of a runtime pass: availability, attempt count, per-binding statuses and whether a retry is needed. */
class DavDeviceCalendarRuntimeResult(
    val available: Boolean,
    val attempted: Int,
    val statuses: Map<String, DavDeviceCalendarRuntimeStatus>,
    val retryNeeded: Boolean,
)
