package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

// Resolves or discards hosted DAV conflicts for calendars, teams and contacts while holding the shared sync mutex.
class MorgaCloudController internal constructor(
    secureStore: MorgaSecureStore,
    storage: MorgaCloudSyncStore,
    platform: MorgaOAuthPlatform,
    nowEpochMillis: () -> Long,
) {
 /**
  * The coroutine Mutex is not reentrant, so calling any of these methods from code already holding
  * cloudHostedDavSyncMutex suspends forever.
  */
 internal suspend fun resolveHostedDavCalendarConflict(reviewed: MorgaDavCalendarConflict, choice: MorgaDavConflictResolution) : MorgaDavCalendarSyncResult =
  cloudHostedDavSyncMutex.withLock {
   // The engine is keyed by the conflict's own collectionId and epoch, so the choice is applied to
   // the collection and epoch that were reviewed.
   hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
  }

 internal suspend fun resolveHostedDavTeamConflict(reviewed: MorgaDavTeamConflict, choice: MorgaDavConflictResolution) : MorgaDavTeamSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().teamCalendars(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
  }

 internal suspend fun discardMovedHostedDavContact(reviewed: MorgaDavContactConflict) : MorgaDavContactSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch).discardMovedDav(reviewed)
  }

 internal suspend fun discardMovedHostedDavCalendar(reviewed: MorgaDavCalendarConflict) : MorgaDavCalendarSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch).discardMovedDav(reviewed)
  }
}
