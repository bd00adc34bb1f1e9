/*
 * Supplies one process-wide calendar runtime, assembled from the default bindings, containers,
 * accounts and cadence.
 */
@file:JvmName("DavDeviceCalendarRuntimeKt")

package de.teltedex.caldavmail.domain

/** Process-wide runtime, created lazily on first use. */
fun defaultDavDeviceCalendarRuntime(): DavDeviceCalendarRuntime = davDeviceCalendarRuntimeInstance

private val davDeviceCalendarRuntimeInstance: DavDeviceCalendarRuntime by lazy {
    // The accounts lambda lists the store anew each time it is invoked.
    DavDeviceCalendarRuntime(
        bindings = defaultDavDeviceBindings(),
        containers = defaultDavDeviceContainers(),
        accounts = { defaultAccountStore().list() },
        cadence = davSyncCadence,
    )
}
