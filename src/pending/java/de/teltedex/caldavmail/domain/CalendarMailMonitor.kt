package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The default reply handler throws only when it runs, not at construction, if any team dependency
 * is null.
 */
class CalendarMailMonitor(
    private val storage: SecureTextStorage,
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val applyTeamReply: suspend (TeamInvitationTarget, String, CalendarMailSignal) -> Boolean =
        { target, accountName, signal ->
            CalendarMailTeamReplyEffects(
                context = target.context,
                teamStorage = main.teamStorage ?: error("Team replies need the team storage contract."),
                teamRepository = main.teamRepository ?: error("Team replies need the team repository."),
                teamCacheUpdater = main.teamCacheUpdater ?: error("Team replies need the team cache updater."),
                eventStore = main.store ?: error("Team replies need the calendar event store."),
            ).processIncoming(target, accountName, signal)
        },
    private val listAccounts: suspend () -> List<AccountDraft> = { main.storage.listSupportedAccounts() },
) {
    private val mutex = Mutex()
    // Separate from mutex, so holding one never blocks code that locks only the other.
    private val scanMutex = Mutex()
    private val explicitRequests = MutableStateFlow(0)
    // Linked set keeps insertion order and drops duplicate triples.
    private val staleCancellationProposals = linkedSetOf<Triple<String, String, String>>()
    private val attemptsByAccount = mutableMapOf<String, Map<String, Long>>()
}
