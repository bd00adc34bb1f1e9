package de.teltedex.caldavmail.domain

interface DavDeviceContactNativeWriter {
    /**
     * Reads the native contact rows for the binding, as validated against before.
     */
    suspend fun inspect(binding: DavDeviceBinding): DavDeviceContactInventory

    /**
     * beforeApply runs ahead of the native write; the returned inventory reflects the state
     * afterwards.
     */
    suspend fun apply(
        request: DavDeviceContactNativeWrite,
        beforeApply: suspend () -> Unit,
    ): DavDeviceContactInventory
}
