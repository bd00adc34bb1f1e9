/*
 * Turns a Long flow into Unit ticks: collecting it collects the source through a
 * VaultSyncMapCollector that discards each value.
 */
package de.teltedex.caldavmail.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VaultSyncMappedFlow(
    private val source: Flow<Long>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(VaultSyncMapCollector(collector))
    }
}
