/*
 * Deletes a calendar resource on the device. execute reads the current inventory, runs the source
 * check, builds a delete plan from that snapshot, applies it in a native transaction and then
 * confirms the outcome. Expected failures become NotApplied receipts with reason codes. inspect
 * only re-reads native state to tell whether the delete has already taken effect.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class DavDeviceCalendarDeleteExecutor(
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val native: DavDeviceCalendarNativeTransactions,
    private val validateSource: suspend (DavDeviceBinding, DavDeviceOperation) -> Unit =
        { _, operation -> error("No deletion source proof") }
) : DavDeviceExecutor {
    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation
    ): DavDeviceReceipt {
        val payload = binding.deletePayload(operation)
        val active = try {
            // One inventory snapshot serves both as the plan's baseline and as the input to apply,
            // so the write works from the state the plan was built on.
            val previous = contents.inventory(binding)
            validateSource(binding, operation)
            previous to prepareDavDeviceCalendarDelete(binding, 
                op = operation,
                before = previous,
                originals = originals
            )
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic Exception catch so that coroutine cancellation is not
            // turned into a receipt.
            throw cancelled
        } catch (failure: DavDeviceCalendarWritePreconditionChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        } catch (failure: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (failure: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (failure: DavDeviceCalendarBaselineUnavailable) {
            return DavDeviceReceipt.NotApplied("device.calendar.local_changes_pending")
        } catch (unsupported: DavDeviceCalendarProjectionUnsupported) {
            return DavDeviceReceipt.NotApplied("device.calendar.projection." + unsupported.code)
        } catch (failure: Exception) {
            return DavDeviceReceipt.NotApplied("device.calendar.sync_unavailable")
        }
        // Only these two failure types become receipts here, and any other exception from apply
        // reaches the caller.
        val changed = try {
            native.apply(binding, active.first, active.second)
        } catch (failure: DavDeviceCalendarWritePreconditionChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        } catch (failure: DavDeviceCalendarWriteRolledBack) {
            return DavDeviceReceipt.NotApplied("device.calendar.native_rollback")
        }
        // Throws IllegalStateException if the post-apply state does not show the resource as
        // deleted.
        check(observeDavDeviceCalendarDelete(binding, operation, changed))
        return DavDeviceReceipt.CalendarResourceDeleted(payload.resourceId)
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation
    ): DavDeviceReceipt? {
        val payload = binding.deletePayload(operation)
        originals.load(payload.original)
        val current = native.inspect(binding)
        // A null result means the delete is not visible in the current native state.
        return if (observeDavDeviceCalendarDelete(binding, operation, current)) {
            DavDeviceReceipt.CalendarResourceDeleted(payload.resourceId)
        } else {
            null
        }
    }
}
