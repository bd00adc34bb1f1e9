/*
 * Carries a binding, a kept request, the prior inventory and a list of calendar changes as one
 * value.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarKeepBatch(
    val binding: DavDeviceBinding,
    val request: DavDeviceCalendarKeptRequest,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
)
