/*
 * Emits one Unit tick immediately and then one every 60 seconds; the endless loop stops only when
 * the collection is cancelled.
 */
package de.teltedex.caldavmail.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private const val VAULT_SYNC_INTERVAL_MS = 60_000L

internal fun vaultSyncPeriodic(): Flow<Unit> = flow {
    while (true) {
        emit(Unit)
        delay(VAULT_SYNC_INTERVAL_MS)
    }
}
