package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

// Each operation below runs under the shared hosted DAV sync lock.
internal class MorgaCloudController {

    internal suspend fun discardMovedLocalContact(reviewed: MorgaDavContactConflict) {
        cloudHostedDavSyncMutex.withLock {
            // The engine is looked up inside the lock, keyed by the conflict's own collection and
            // epoch, so the action targets the state that conflict was recorded against.
            hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch)
                .discardMovedLocal(reviewed)
        }
    }

    internal suspend fun discardMovedLocalCalendar(reviewed: MorgaDavCalendarConflict) {
        cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch)
                .discardMovedLocal(reviewed)
        }
    }

    internal suspend fun copyMovedHostedDavContact(
        reviewed: MorgaDavContactConflict,
        source: MorgaDavCopySource,
    ): MorgaDavCopyResult {
        // withLock returns the copy result. The kotlinx Mutex is not reentrant, so calling this
        // while already holding the lock suspends forever.
        return cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch)
                .copyMoved(reviewed, source)
        }
    }

    internal suspend fun copyMovedHostedDavCalendar(
        reviewed: MorgaDavCalendarConflict,
        source: MorgaDavCopySource,
    ): MorgaDavCopyResult {
        return cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch)
                .copyMoved(reviewed, source)
        }
    }
}
