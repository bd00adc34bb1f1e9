/*
 * Native contact writer that refuses transactional writes but answers inspection through the
 * default contact contents.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDavDeviceContactNativeWriter : DavDeviceContactNativeWriter {
    /**
     * Throws before the beforeApply callback would run, so that callback is never invoked.
     */
    override suspend fun apply(
        request: DavDeviceContactNativeWrite,
        beforeApply: suspend () -> Unit
    ): DavDeviceContactInventory = error("Native Kontakttransaktionen sind auf dieser Plattform nicht verfügbar.")

    override suspend fun inspect(binding: DavDeviceBinding): DavDeviceContactInventory =
        defaultDavDeviceContactContents().inventory(binding)
}
