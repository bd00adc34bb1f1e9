package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.withLock

// Hosted DAV operations: building the resource client, syncing contacts and calendars, and resolving
// contact conflicts. Sync and conflict resolution run under the shared hosted DAV sync mutex.
@StabilityInferred(parameters = 1)
class MorgaCloudController {
    /**
     * Runs outside the sync mutex, so it can overlap a running sync.
     */
    internal suspend fun hostedDavResources(collectionId: String, epoch: Long): MorgaHostedDavResources =
        MorgaHostedDavResources(hostedDavHttp(requireUnlockedVault = true), collectionId, epoch)

    /**
     * The kotlinx Mutex is not reentrant: calling any of these locked methods from inside a locked
     * block suspends forever.
     */
    internal suspend fun synchronizeHostedDavContacts(collectionId: String, epoch: Long): MorgaDavContactSyncResult =
        cloudHostedDavSyncMutex.withLock { hostedDavEngines().contacts(collectionId, epoch).synchronize() }

    internal suspend fun resolveHostedDavContactConflict(
        reviewed: MorgaDavContactConflict,
        choice: MorgaDavConflictResolution,
    ): MorgaDavContactSyncResult = cloudHostedDavSyncMutex.withLock {
        // Engine is built from the conflict's own collection and epoch, not caller-supplied ones.
        hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
    }

    internal suspend fun synchronizeHostedDavCalendars(collectionId: String, epoch: Long): MorgaDavCalendarSyncResult =
        cloudHostedDavSyncMutex.withLock { hostedDavEngines().calendars(collectionId, epoch).synchronize() }
}
