/*
 * Carries out and confirms a calendar direction change for a device binding. execute validates the
 * operation, checks the source, compares the inventory revision with the expected one, prepares a
 * batch, checks the source again, writes the batch and then confirms the write through inspect.
 * Expected conflicts become NotApplied receipts with reason codes. inspect returns a configured
 * receipt only when the read state shows the direction.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarDirectionExecutor(
    private val contents: DavDeviceCalendarContents,
    private val configuration: DavDeviceCalendarConfiguration,
    private val validateSource: suspend (DavDeviceBinding, DavDeviceOperation) -> Unit,
) : DavDeviceExecutor {
    /**
     * Both execute and inspect use these preconditions. A mismatch throws IllegalArgumentException
     * instead of producing a receipt.
     */
    private fun validate(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        require(
            binding.source.kind == DavDeviceKind.CALENDAR &&
                operation in binding.operations &&
                operation.state == DavDeviceOperationState.DISPATCHING &&
                operation.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                operation.origin == DavDeviceOperationOrigin.ADMINISTRATION,
        )
        val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
        // The decoded payload must name this binding's source and list its current direction as
        // the previous one, so a payload whose previous direction differs from the binding's
        // current one is rejected.
        require(payload.source == binding.source && payload.previous == binding.direction)
    }

    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        validate(binding, operation)
        try {
            // This first source check runs before any inventory read.
            validateSource(binding, operation)
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (error: DavDeviceCalendarProjectionUnsupported) {
            return DavDeviceReceipt.NotApplied("device.calendar.${error.code}")
        }
        val batch = try {
            val before = contents.inventory(binding)
            // If the revision differs from the operation's expected provider version, nothing is
            // written.
            if (before.revision != operation.expectedProviderVersion)
                return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            prepareDavDeviceCalendarDirectionBatch(binding, operation, before)
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (error: DavDeviceCalendarProjectionUnsupported) {
            return DavDeviceReceipt.NotApplied("device.calendar.${error.code}")
        }
        // The source is checked again right before the write.
        try {
            // Here only binding and source changes become receipts. Other exceptions reach the
            // caller.
            validateSource(binding, operation)
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        }

        try {
            // A changed write precondition maps to version_changed and a rolled-back batch maps to
            // batch_rolled_back. Other failures propagate.
            configuration.changeDirection(batch)
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            return DavDeviceReceipt.NotApplied("device.calendar.batch_rolled_back")
        }
        // After the write, the result is read back. If inspect cannot observe the new direction,
        // execute throws IllegalStateException instead of reporting success.
        return inspect(binding, operation)
            ?: error("device.calendar.direction.result_unconfirmed")
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        validate(binding, operation)
        // checkNotNull throws when the binding has no provider. A null read state counts as not
        // observed.
        val state = configuration.read(binding, checkNotNull(binding.provider))
        return if (
            state != null && davCalendarDirectionObserved(binding, operation, state)
        ) {
            DavDeviceReceipt.CalendarDirectionConfigured(
                davCalendarDirectionMarker(binding, operation),
            )
        } else {
            null
        }
    }
}
