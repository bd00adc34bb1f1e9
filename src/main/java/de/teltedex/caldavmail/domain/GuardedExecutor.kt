/*
 * Executor that revalidates the calendar identity before each execute and passes the operation to
 * the container executor only if that succeeds. A changed binding or calendar source yields a
 * NotApplied receipt with device.calendar.source_changed; any other error propagates.
 */
package de.teltedex.caldavmail.domain

class GuardedExecutor(
    private val identity: DavDeviceCalendarIdentity,
    private val administration: DavDeviceContainerExecutor,
) : DavDeviceExecutor {
    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        // A changed binding or calendar source means the operation no longer applies
        try {
            identity.revalidate()
        } catch (error: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (error: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        }
        return administration.execute(binding, operation)
    }

    /**
     * Inspection is delegated without revalidating.
     */
    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? = administration.inspect(binding, operation)
}
