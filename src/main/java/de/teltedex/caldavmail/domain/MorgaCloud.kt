/*
 * Provides shared cloud state: the API base URL, mutexes that serialize session, vault sync,
 * hosted DAV sync and owned-inventory work, flows that signal sync requests and session or
 * identity changes, and a check of a server sync confirmation against the records that were sent.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

const val MORGA_CLOUD_PRODUCTION_API_URL: String = "https://cloud.example/api/v1"
/**
 * Computed on every read, so a change of the preview setting applies to the next request because
 * the URL is never cached.
 */
val MORGA_CLOUD_API_URL: String
    get() {
        val preview = platformCalendarOriginalPreviewEnabled()
        return calendarOriginalPreviewApiUrl(
            preview = preview,
            request = if (preview) platformCalendarOriginalPreviewApiRequest() else null,
        )
    }
internal val cloudSessionMutex = Mutex()
internal val cloudVaultSyncMutex = Mutex()
internal val cloudHostedDavSyncMutex = Mutex()
val cloudOwnedInventoryMutex = Mutex()
/**
 * One extra buffer slot lets a sync request be emitted without suspending while a collector is
 * busy.
 */
val vaultSyncRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
val vaultPreferenceRevision = MutableStateFlow(0L)

fun accountAccessIncludesPlus(access: String): Boolean =
    access == "plus" || access == "abo"

fun defaultMorgaCloudSessionStore(): MorgaCloudSessionStore =
    EncryptedMorgaCloudSessionStore(platformSecureTextStorage())

val morgaCloudSessionChanges = MutableStateFlow(0L)
val morgaCloudIdentityChanges = MutableStateFlow(0L)

fun morgaSyncApplyResult(
    applied: List<MorgaSyncAppliedRecord>,
    currentRevision: Long,
): MorgaSyncApplyResult =
    MorgaSyncApplyResult(
        revisions = applied.groupBy { it.id }.filterValues { it.size == 1 }
            .mapValues { (_, records) -> records.single().revision },
        currentRevision = currentRevision,
        applied = applied,
    )

/**
 * Validates the sync confirmation against the records that were sent.
 * Identity must be (type,id), never id alone, so a confirmation cannot
 * complete a different record class with the same identifier.
 */
fun MorgaSyncApplyResult.validatedRevisions(records: List<CollectionRecord>): Map<Pair<String, String>, Long> {
    val expected = records.associateBy { it.type to it.id }
    require(expected.size == records.size && currentRevision >= 0) {
        "Ungültige Sync-Bestätigung."
    }
    // Without per-type records the id-keyed map is the only source, so ids must be unique and must
    // cover exactly the sent records.
    val values = applied ?: run {
        require(records.map { it.id }.distinct().size == records.size &&
            revisions.keys == records.map { it.id }.toSet()
        ) { "Unvollständige oder mehrdeutige Sync-Bestätigung." }
        records.map { MorgaSyncAppliedRecord(it.type, it.id, revisions.getValue(it.id)) }
    }
    val actual = values.associate { (it.type to it.id) to it.revision }
    require(actual.size == values.size && actual.keys == expected.keys) {
        "Unvollständige oder mehrdeutige Sync-Bestätigung."
    }
    // A revision must move past the sent one and must not go beyond the server's current revision:
    // sent 4 with current 9 accepts 5 through 9.
    actual.forEach { (identity, revision) ->
        require(revision > expected.getValue(identity).revision && revision <= currentRevision) {
            "Ungültige Revision in der Sync-Bestätigung."
        }
    }
    return actual
}
