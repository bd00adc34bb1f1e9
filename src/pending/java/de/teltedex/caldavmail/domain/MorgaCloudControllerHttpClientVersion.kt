/*
 * Declares a suspending store contract for moving drafts between accounts, small value holders,
 * and a cloud controller. The controller takes its collaborators through its constructor, most of
 * them with in-memory or no-op defaults. It builds its service from the same Json and HttpClient
 * it receives.
 */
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

    /**
     * Takes only the draft id, so it does not need the user or source account that
     * beginDraftTransfer recorded.
     */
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

/**
 * The default Json ignores unknown keys, so extra response fields do not fail decoding.
 * vaultCalendarEventStore is a factory, so by default each call yields a new empty store.
 */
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
    // Uses the same Json and HttpClient instances as the controller.
    private val service = MorgaCloudService(json = json, httpClient = httpClient)
}
