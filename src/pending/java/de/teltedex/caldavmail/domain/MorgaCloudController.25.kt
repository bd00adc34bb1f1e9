package de.teltedex.caldavmail.domain

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

interface SafeCloudLabelStore {
    suspend fun beginDraftTransfer(
        userId: String,
        sourceAccountId: String,
        selectedMessageId: String,
        draftMessageId: String,
    )

    suspend fun abandonIncompleteDraftTransfer(draftMessageId: String)

    suspend fun labeledSourceToMove(sourceMessageId: String): SafeCloudLabeledSourceMove
}

internal data class SafeCloudQuotaOperation(
    val generation: Long,
    val session: MorgaCloudSession,
    val vaultKey: String,
)

private data class SafeCloudSettingsConfiguration(
    val allowed: String,
    val search: String,
    val featureGrant: String,
)

private class MorgaAuthorizationFailureException : Exception()

class MorgaCloudController(
    private val mailStore: SafeCloudLabelStore? = null,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val httpClient: HttpClient = HttpClient(OkHttp),
    private val sessionStore: MorgaCloudSessionStore = InMemoryMorgaCloudSessionStore(),
    private val safeFolderStore: MorgaSafeFolderStore = InMemoryMorgaSafeFolderStore(),
    private val vaultStateStore: MorgaVaultStateStore = InMemoryMorgaVaultStateStore(),
    private val vaultCalendarEventStore: () -> CalendarEventStore = { InMemoryCalendarEventStore() },
    private val calendarOriginalFormatsEnabled: () -> Boolean = { false },
    private val morgaFeatureBudgetStore: MorgaFeatureBudgetStore? = null,
    private val morgaCloudAuthorizationExpired: () -> Unit = {},
) {
    private val service = MorgaCloudService(json = json, httpClient = httpClient)

    // Runs [normal] on the vault's original documents, or [hosted] on the selected hosted team
    // calendar for plus accounts; the session and vault identity are re-checked around each step.
    private suspend fun <T> withTeamOriginalActor(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        normal: suspend (TeamCalendarOriginalEditor) -> T,
        hosted: suspend (MorgaHostedDavTeamCalendars) -> T,
    ): T {
        check(calendarOriginalFormatsEnabled())
        // The identity generation is captured before any work, so the guard fails if the identity
        // changes while this call is suspended.
        val identityGeneration = morgaCloudIdentityChanges.value
        // This throws when no vault state is stored or it belongs to another user or vault key.
        val state = requireNotNull(vaultStateStore.load()?.takeIf {
            it.userId == session.userId && it.vaultKey == key
        })
        val guard: suspend () -> Unit = {
            check(calendarOriginalFormatsEnabled()
                && morgaCloudIdentityChanges.value == identityGeneration
                && sessionStore.load()?.userId == session.userId)
            val current = vaultStateStore.load()
            check(current != null && current.userId == session.userId
                && current.vaultId == state.vaultId && current.vaultKey == key)
        }
        guard()
        // Every plan other than "plus" uses the local original documents.
        if (session.accountPlan != "plus") {
            val store = vaultCalendarEventStore() as? EncryptedCalendarEventStore
                ?: error("Der vollständige Kalenderspeicher fehlt.")
            val documents = store.originalDocuments ?: error("Der vollständige Kalenderspeicher fehlt.")
            // The guard is passed on so the editor can repeat the same checks.
            return normal(normalTeamOriginalEditor(
                service, session, key, calendarId, documents, guard,
            ))
        }
        // The hosted path holds the hosted sync mutex, and the guard runs again after the engines
        // load and after hosted returns, so a result is never returned once the session or vault
        // has changed.
        return cloudHostedDavSyncMutex.withLock {
            val engines = hostedDavEngines()
            guard()
            // single throws unless exactly one retained calendar collection matches this team
            // calendar.
            val calendar = engines.selectedCollections.single {
                it.teamCalendarId == calendarId && it.retained && it.kind == "calendar"
            }
            val calendars = engines.teamCalendars(calendar.id, calendar.keyEpoch)
            val result = hosted(calendars)
            guard()
            result
        }
    }
}
