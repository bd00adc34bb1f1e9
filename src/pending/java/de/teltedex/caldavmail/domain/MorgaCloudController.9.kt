package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 1)
class MorgaCloudController(
    internal val service: MorgaCloudService,
    internal val sessionStore: MorgaCloudSessionStore,
    private val davOperations: () -> MorgaDavOperationStore,
    internal val calendarOriginalFormatsEnabled: () -> Boolean,
) {

    /** Synchronisiert die ausgewählten gehosteten DAV-Sammlungen und veröffentlicht den Status. */
    internal suspend fun synchronizeHostedDavSelected(): MorgaHostedDavStatus? {
        if (!calendarOriginalFormatsEnabled()) return null
        val selectedSession = sessionStore.load() ?: return null
        if (accountAccessIncludesPlus(selectedSession.accountPlan)) {
            // A Plus account with a locked vault gets null and never falls through to the non-Plus
            // path below.
            if (!isHostedDavUnlocked(selectedSession)) return null
            return cloudHostedDavSyncMutex.withLock {
                val identity = morgaCloudIdentityChanges.value
                val engines = hostedDavEngines()
                // Conflicts from the last published status are reused only if it belongs to the
                // same user and identity, so another account's conflicts never carry over.
                val previous = morgaHostedDavStatus.value?.takeIf {
                    it.userId == engines.userId && it.identity == identity
                }
                var mutated = false
                val contacts = mutableListOf<MorgaDavContactConflict>()
                val calendars = mutableListOf<MorgaDavCalendarConflict>()
                val teams = mutableListOf<MorgaDavTeamConflict>()
                val failures = mutableSetOf<String>()
                for (collection in engines.selectedCollections) {
                    try {
                        when (collection.kind) {
                            "addressbook" -> {
                                val result = engines.contacts(
                                    collection.id,
                                    collection.keyEpoch,
                                ).synchronize()
                                contacts.addAll(result.conflicts)
                                mutated = mutated || result.published > 0 || result.received > 0
                            }

                            "calendar" -> {
                                if (collection.teamCalendarId != null) {
                                    val result = engines.teamCalendars(
                                        collection.id,
                                        collection.keyEpoch,
                                    ).synchronize()
                                    teams.addAll(result.conflicts)
                                    mutated = mutated || result.published > 0 || result.received > 0
                                } else {
                                    val result = engines.calendars(
                                        collection.id,
                                        collection.keyEpoch,
                                    ).synchronize()
                                    calendars.addAll(result.conflicts)
                                    mutated = mutated || result.published > 0 || result.received > 0
                                    // The sync returned normally, but pending private changes
                                    // still count this calendar as failed.
                                    if (result.privateChangesPending) failures += collection.id
                                }
                            }

                            else -> error("Unbekannte DAV-Sammlung.")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Runs before the failure is recorded. If it throws, the whole sync aborts
                        // rather than reporting a failure against stale engines.
                        engines.requireCurrent()
                        failures += collection.id
                        // A failed collection keeps its previously known conflicts, so a single
                        // failed run does not make them disappear from the status.
                        contacts += previous?.contacts.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                        calendars += previous?.calendars.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                        teams += previous?.teams.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                    }
                }
                // Calendar conflicts are reviewed again only after something was published or
                // received. Failed collections keep the conflicts gathered above.
                if (mutated) {
                    calendars.map { it.collectionId }.distinct().filterNot(failures::contains)
                        .forEach { collectionId ->
                            try {
                                // single throws unless exactly one selected collection has this
                                // id. That error is caught below as a failure.
                                val collection = engines.selectedCollections.single {
                                    it.id == collectionId
                                }
                                val fresh = engines.calendars(
                                    collectionId,
                                    collection.keyEpoch,
                                ).reviewConflicts()
                                // The fresh review replaces this collection's conflicts rather
                                // than adding to them.
                                calendars.removeAll { it.collectionId == collectionId }
                                calendars += fresh
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                engines.requireCurrent()
                                failures += collectionId
                            }
                        }
                }
                engines.requireCurrent()
                // Throws if the identity changed while the lock was held, so a status is never
                // published for a different identity.
                check(identity == morgaCloudIdentityChanges.value)
                if (mutated) {
                    teams.map { it.collectionId }.distinct().filterNot(failures::contains)
                        .forEach { collectionId ->
                            try {
                                val collection = engines.selectedCollections.single {
                                    it.id == collectionId
                                }
                                val fresh = engines.teamCalendars(
                                    collectionId,
                                    collection.keyEpoch,
                                ).reviewConflicts()
                                teams.removeAll { it.collectionId == collectionId }
                                teams += fresh
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                engines.requireCurrent()
                                failures += collectionId
                            }
                        }
                }
                // Operations that could not be recovered also mark their collections as failed.
                failures += engines.recoverUnavailableOperations()
                engines.requireCurrent()
                check(identity == morgaCloudIdentityChanges.value)
                MorgaHostedDavStatus(
                    userId = engines.userId,
                    identity = identity,
                    contacts = contacts,
                    calendars = calendars,
                    failedCollectionIds = failures,
                    teams = teams,
                ).also { morgaHostedDavStatus.value = it }
            }
        }
        // For non-Plus accounts, the sync only retires unavailable operations and publishes empty
        // conflict lists.
        return cloudHostedDavSyncMutex.withLock {
            val identity = morgaCloudIdentityChanges.value
            val (session, requireCurrentSession) = hostedDavBinding(requireUnlockedVault = false)
            // The plan is checked again under the lock. If it now includes Plus, this path yields
            // null.
            if (accountAccessIncludesPlus(session.accountPlan)) {
                return@withLock null
            }
            val userId = session.userId
            val store = davOperations()
            val http = MorgaHostedDavHttp(service, session, requireCurrentSession)
            val failures = retireUnavailableHostedDavOperations(
                userId,
                store,
                emptySet(),
                http,
                requireCurrentSession,
            )
            requireCurrentSession()
            check(identity == morgaCloudIdentityChanges.value)
            MorgaHostedDavStatus(
                userId = session.userId,
                identity = identity,
                contacts = emptyList(),
                calendars = emptyList(),
                failedCollectionIds = failures,
                teams = emptyList(),
            ).also { morgaHostedDavStatus.value = it }
        }
    }

}
