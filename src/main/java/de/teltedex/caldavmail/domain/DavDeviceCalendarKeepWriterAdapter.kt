/*
 * Wraps native calendar transactions: inspected inventories pass only if the keep observation
 * holds, and batches are rebuilt from originals, applied natively, then rechecked.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeepWriterAdapter(
    private val originals: CalendarOriginalDocuments,
    private val native: DavDeviceCalendarNativeTransactions
) : DavDeviceCalendarKeepWriter {
    override suspend fun inspect(
        binding: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest
    ): DavDeviceCalendarInventory? {
        val inventory = native.inspect(binding)
        // Yields null when the observation fails for this inventory.
        return inventory.takeIf { observeDavDeviceCalendarKeep(binding, request, it) }
    }

    override suspend fun apply(batch: DavDeviceCalendarKeepBatch): DavDeviceCalendarInventory {
        // The batch must still equal what would be prepared from its own inputs right now.
        val prepared = prepareDavDeviceCalendarKeepBatch(batch.binding, batch.request, batch.before, originals)
        // A mismatch throws IllegalArgumentException before anything is written.
        require(batch == prepared)
        val after = native.apply(batch.binding, batch.before, batch.changes)
        // A failed observation after writing throws IllegalStateException instead of returning the
        // inventory.
        check(observeDavDeviceCalendarKeep(batch.binding, batch.request, after))
        return after
    }
}
