/*
 * Holds the contact sources the current device exposes and matches stored source links against
 * them. sourceFor searches the list only when a device key and read permission are both present,
 * and availability turns that lookup into a status.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactSources(
    val supportsDeviceContacts: Boolean,
    val deviceKey: String? = null,
    val hasReadPermission: Boolean = false,
    val sources: List<DeviceContactSource> = emptyList(),
) {
    fun sourceFor(link: ContactSourceLink): DeviceContactSource? {
        // Without a device key or read permission, no source can match, so the result is null.
        val currentDevice = deviceKey?.takeIf { hasReadPermission } ?: return null
        return sources.firstOrNull { source ->
            link.belongsTo(
                currentDevice,
                source.linkKey(currentDevice),
            )
        }
    }

    fun availability(link: ContactSourceLink): ContactSourceAvailability = when {
        // The order of the branches matters. For example, with deviceKey "a" and a link keyed "b",
        // the result is OTHER_DEVICE before permission is ever checked.
        !supportsDeviceContacts || (deviceKey != null && link.deviceKey != deviceKey) ->
            ContactSourceAvailability.OTHER_DEVICE
        // This branch is reached only when device contacts are supported but no device key is
        // known.
        deviceKey == null -> ContactSourceAvailability.UNAVAILABLE
        !hasReadPermission -> ContactSourceAvailability.PERMISSION_REQUIRED
        sourceFor(link) != null -> ContactSourceAvailability.AVAILABLE
        else -> ContactSourceAvailability.UNAVAILABLE
    }
}
