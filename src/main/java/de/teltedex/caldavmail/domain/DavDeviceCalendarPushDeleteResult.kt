/*
 * Outcome of a push delete: unchanged, completed with its device binding, or blocked by a reason
 * key.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarPushDeleteResult {
    data object Unchanged : DavDeviceCalendarPushDeleteResult
    data class Completed(val binding: DavDeviceBinding) : DavDeviceCalendarPushDeleteResult
    data class Blocked(val reasonKey: String) : DavDeviceCalendarPushDeleteResult
}
