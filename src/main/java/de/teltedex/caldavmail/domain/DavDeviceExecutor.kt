/*
 * Contract for running an operation against a binding; execute always returns a receipt, inspect
 * may return none.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceExecutor {
    suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt
    suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt?
}
