/*
 * Models sync progress as a closed set of states, so an exhaustive when must handle idle, running,
 * failed and completed.
 */
package de.teltedex.caldavmail.domain

sealed interface SyncState {
    data object Idle : SyncState

    data class Running(
        val phase: String,
    ) : SyncState

    data class Failed(
        val message: String,
        val canRetry: Boolean,
    ) : SyncState

    data class Completed(
        val completedAtEpochMillis: Long,
    ) : SyncState
}
