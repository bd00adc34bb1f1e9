package de.teltedex.caldavmail.domain

/**
 * Abstracts the device's native containers: support, device identity, permissions, and inspect,
 * create and delete for a binding.
 */
interface DavDeviceContainers {
    val supported: Boolean
    /**
     * By default support ignores the kind.
     */
    fun supports(kind: DavDeviceKind): Boolean = supported
    val deviceKey: String?

    suspend fun hasPermission(kind: DavDeviceKind): Boolean
    suspend fun requestPermission(kind: DavDeviceKind): Boolean
    suspend fun inspect(binding: DavDeviceBinding): DavDeviceContainerState
    suspend fun create(binding: DavDeviceBinding, displayName: String, color: Int): DavDeviceProvider
    suspend fun delete(binding: DavDeviceBinding)
}

/**
 * Validates the binding before returning its native account name.
 */
fun DavDeviceBinding.nativeAccountName(): String {
    validate()
    return nativeAccountName
}

/**
 * Maps each kind to its fixed native account type constant.
 */
val DavDeviceKind.nativeAccountType: String
    get() = when (this) {
        DavDeviceKind.CALENDAR -> DAV_DEVICE_CALENDAR_ACCOUNT_TYPE
        DavDeviceKind.ADDRESS_BOOK -> DAV_DEVICE_CONTACT_ACCOUNT_TYPE
    }
