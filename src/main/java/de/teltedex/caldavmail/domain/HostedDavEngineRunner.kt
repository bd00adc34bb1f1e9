package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class HostedDavEngineRunner(
    private val guard: suspend () -> Unit,
) : suspend (suspend () -> Unit) -> Unit {
    /**
     * Checking again after the operation catches an account change made during it.
     */
    override suspend fun invoke(operation: suspend () -> Unit) {
        // The guard runs before and after the operation while the session lock is held.
        cloudSessionMutex.withLock {
            guard()
            operation()
            guard()
        }
    }
}
