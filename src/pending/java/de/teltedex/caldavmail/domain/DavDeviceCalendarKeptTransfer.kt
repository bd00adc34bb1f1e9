package de.teltedex.caldavmail.domain

/**
 * Bundles one transfer request with its plan and the native values before and after.
 */
class DavDeviceCalendarKeptTransfer(
    val requestId: String,
    val requestVersion: String,
    val plan: DavDeviceCalendarKeptPlan,
    val outgoing: DavDeviceCalendarOriginalUpdate?,
    val nativeTargets: Map<String, String>,
    val nativeBefore: Map<String, String?>,
    val nativeCreates: Map<String, String> = emptyMap(),
)
