package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarExecutor(
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val validateSource: suspend () -> Unit = {},
) : DavDeviceExecutor {
    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        val batch =
            try {
                val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
                validateDavCalendarWriteIdentity(binding, operation, projection)
                // The operation is checked as if already PREPARED, so dispatch rules are tested
                // against the state it is about to enter; a failure throws instead of returning a
                // receipt.
                require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))
                if (!sourceIsCurrent()) {
                    return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
                }
                val before = contents.inventory(binding)
                // A device revision that differs from the one the operation expected means the
                // calendar moved on; nothing is written.
                if (before.revision != operation.expectedProviderVersion) {
                    return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
                }
                prepareDavDeviceCalendarBatch(binding, operation, projection, before)
            } catch (_: DavDeviceCalendarWritePreconditionChanged) {
                return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            } catch (unsupported: DavDeviceCalendarProjectionUnsupported) {
                return DavDeviceReceipt.NotApplied("device.calendar.projection.${unsupported.code}")
            }
        // The source is checked again after the batch is prepared, because preparing it suspends
        // and the source may have changed meanwhile.
        if (!sourceIsCurrent()) return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        return try {
            // Rollback and precondition failures during the write become NotApplied receipts; any
            // other exception propagates.
            receipt(checkNotNull(writer.apply(batch)))
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            DavDeviceReceipt.NotApplied("device.calendar.batch_rolled_back")
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        }
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
        validateDavCalendarWriteIdentity(binding, operation, projection)
        // Returns null when the writer finds no written resource for this operation.
        return writer.inspect(binding, operation, projection)?.let(::receipt)
    }

    private fun receipt(result: DavDeviceCalendarWrittenResource): DavDeviceReceipt.CalendarResourceUpserted =
        DavDeviceReceipt.CalendarResourceUpserted(result.resourceId, result.mappings)

    // Only binding and source changes count as stale; other exceptions from validateSource
    // propagate.
    private suspend fun sourceIsCurrent(): Boolean =
        try {
            validateSource()
            true
        } catch (_: DavDeviceBindingChanged) {
            false
        } catch (_: DavDeviceCalendarSourceChanged) {
            false
        }
}
