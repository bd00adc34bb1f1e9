/*
 * Decides whether a calendar collection is a device calendar owned by exactly one intact binding.
 * Other source types or unsupported containers give NotManaged. A mismatched device key or
 * address, zero or several matching bindings, missing permission, a container that is not ready or
 * reports another provider, or any failing check gives Unverified. Cancellation is rethrown.
 * Otherwise the result is Verified. It prefers a non-blank configured collection name over the
 * device name and uses the account label when exactly one account matches.
 */
@file:JvmName("DavDeviceCalendarLocalLinkKt")

package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

suspend fun resolveDavDeviceCalendarLocalLink(
    calendar: CalendarCollection,
    accounts: List<AccountDraft>,
    bindings: List<DavDeviceBinding>,
    containers: DavDeviceContainers,
): DavDeviceCalendarLocalLink {
    if (calendar.sourceType != DAV_DEVICE_CALENDAR_ACCOUNT_TYPE || !containers.supported) {
        return DavDeviceCalendarLocalLink.NotManaged
    }
    val deviceKey = containers.deviceKey ?: return DavDeviceCalendarLocalLink.Unverified
    val address = deviceCalendarAddress(calendar.url) ?: return DavDeviceCalendarLocalLink.Unverified
    // The device key must equal the address device with the android: prefix.
    if (deviceKey != "android:${address.device}") return DavDeviceCalendarLocalLink.Unverified
    val calendarId = address.calendarId
    val binding = bindings.filter {
        it.source.deviceKey == deviceKey && it.source.kind == DavDeviceKind.CALENDAR && it.provider?.calendarId == calendarId &&
            it.provider?.accountType == DAV_DEVICE_CALENDAR_ACCOUNT_TYPE && it.provider?.accountName == it.nativeAccountName
    }.singleOrNull() ?: return DavDeviceCalendarLocalLink.Unverified
    try {
        binding.validate()
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) return DavDeviceCalendarLocalLink.Unverified
        val state = containers.inspect(binding)
        if (!state.ready || state.provider != binding.provider) return DavDeviceCalendarLocalLink.Unverified
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Any other failure while checking the device calendar leaves the link unverified.
        return DavDeviceCalendarLocalLink.Unverified
    }
    val account = accounts.singleOrNull { it.accountKey() == binding.calendarConnectionSource().accountKey }
    val configured = account?.calendarCollections?.singleOrNull { it.url == binding.source.collectionId }
    return DavDeviceCalendarLocalLink.Verified(binding, configured?.displayName?.takeIf { it.isNotBlank() } ?: calendar.displayName, account?.let(AccountDraft::calDavAccountLabel))
}
