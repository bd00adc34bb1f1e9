/*
 * Reports the Windows build as lacking device containers: the flags and permission checks return
 * fixed negative values, and every container operation throws IllegalStateException.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDavDeviceContainers : DavDeviceContainers {
    override val supported: Boolean = false

    override val deviceKey: String? = null

    override suspend fun hasPermission(kind: DavDeviceKind): Boolean = false

    override suspend fun requestPermission(kind: DavDeviceKind): Boolean = false

    /**
     * Returning Nothing lets this one helper serve as the body of functions with any return type.
     */
    private fun unavailable(): Nothing =
        error("DAV-Gerätebestände stehen unter Windows nicht zur Verfügung.")

    override suspend fun inspect(binding: DavDeviceBinding): DavDeviceContainerState = unavailable()

    override suspend fun create(
        binding: DavDeviceBinding,
        displayName: String,
        color: Int
    ): DavDeviceProvider = unavailable()

    override suspend fun delete(binding: DavDeviceBinding): Unit = unavailable()
}
