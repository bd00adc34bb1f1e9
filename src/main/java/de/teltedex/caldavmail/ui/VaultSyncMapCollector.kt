package de.teltedex.caldavmail.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards a [Unit] tick downstream for every received value. */
internal class VaultSyncMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        downstream.emit(Unit)
    }
}
