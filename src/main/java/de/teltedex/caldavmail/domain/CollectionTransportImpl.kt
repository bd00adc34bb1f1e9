/*
 * Bridges collection sync to the cloud service: records are pulled, checked, decrypted and pushed
 * as encrypted changes using one session and one vault key. Before each remote or local step it
 * checks the session's account with `requireCurrentAccount`. Pulled batches go to the annotations
 * via `observe`. `decode` restores calendar events and notes pages through their attachment and
 * image helpers, then runs the `validate` callback. `push` does the reverse for those two types,
 * encrypts, annotates, sends, and finally acknowledges the result.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class CollectionTransportImpl(
    private val annotations: MorgaOwnedSyncAnnotations,
    private val controller: MorgaCloudController,
    private val session: MorgaCloudSession,
    private val vaultKey: String,
    private val validate: (MorgaSyncRecord, String) -> Unit,
) : CollectionTransport, CollectionInventoryAnnotations {

    /** Führt [action] unter [cloudSessionMutex] aus, nachdem das aktuelle Konto geprüft wurde. */
    override suspend fun <T> commitLocally(action: suspend () -> T): T = cloudSessionMutex.withLock {
        // The check runs after the lock is taken, so the action runs only if the account is still
        // current at that moment.
        controller.requireCurrentAccount(session)
        action()
    }

    override suspend fun pull(since: Long): MorgaSyncBatch {
        controller.requireCurrentAccount(session)
        // The records are passed to `observe` before the batch is returned to the caller.
        return controller.service.downloadSyncRecords(session, since).also { annotations.observe(it.records) }
    }

    override suspend fun validateRecord(record: MorgaSyncRecord) {
        controller.requireCurrentAccount(session)
        // Only format 1 is accepted. For example, a deleted record that still carries a cipher
        // fails here, and so does a live record whose cipher `vaultId` differs from its id.
        require(record.formatVersion == 1) {
            "Nicht unterstütztes Synchronisationsformat."
        }
        if (record.deleted) {
            require(record.cipher == null) { "Eine Löschmeldung darf keinen verschlüsselten Inhalt enthalten." }
        } else {
            val cipher = requireNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
            require(cipher.vaultId == record.id) { "Verschlüsselter Inhalt und Datensatz-ID passen nicht zusammen." }
            require(cipher.formatVersion == record.formatVersion) { "Datensatz- und Verschlüsselungsformat stimmen nicht überein." }
        }
    }

    override suspend fun decode(record: MorgaSyncRecord): String {
        controller.requireCurrentAccount(session)
        val cipher = checkNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
        require(cipher.vaultId == record.id) { "Verschlüsselter Inhalt und Datensatz-ID passen nicht zusammen." }
        // The vault is built from the record's revision, an empty string and an empty list, and
        // only its plaintext is used.
        val plain = controller.service.openVaultWithKey(
            MorgaRemoteVault(cipher, record.revision, "", emptyList()), vaultKey,
        ).plaintext
        // Types other than the two listed are returned as plain text. `validate` sees the final
        // string, and if it throws, `decode` fails.
        return when (record.type) {
            "calendar.event" -> CalendarAttachmentSync(controller.service, session, vaultKey)
                .hydrate(plain)
            "notes.page" -> NotesImageSync(controller.service, session, vaultKey)
                .hydrate(record.id, plain)
            else -> plain
        }.also { validate(record, it) }
    }

    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        val pushed = records.map { record ->
            controller.requireCurrentAccount(session)
            require(record.minimumFormatVersion == 1) {
                "Der Datensatz benötigt ein noch nicht freigegebenes Synchronisationsformat."
            }
            val payload = when {
                // A deletion keeps its payload as it is, and its cipher is set to null below.
                record.deleted -> record.payload
                record.type == "calendar.event" -> CalendarAttachmentSync(
                    controller.service, session, vaultKey,
                ).externalize(record.payload)
                record.type == "notes.page" -> NotesImageSync(
                    controller.service, session, vaultKey,
                ).externalize(record.id, record.payload)
                else -> record.payload
            }
            MorgaSyncChange(
                type = record.type,
                id = record.id,
                expectedRevision = record.revision,
                deleted = record.deleted,
                cipher = if (record.deleted) null else controller.service.encryptVault(
                    record.id,
                    payload,
                    vaultKey,
                ),
                fileIds = if (record.type == "calendar.event") {
                    if (record.deleted) emptyList() else CalendarAttachmentSync.fileReferences(payload)
                } else if (record.type == "calendar.source") {
                    emptyList()
                } else {
                    null
                },
            )
        }
        val annotated = annotations.annotate(records, pushed)
        return controller.service.pushSyncRecords(session, annotated).also {
            // If the account changed while the push was running, this throws and `acknowledged` is
            // not called.
            controller.requireCurrentAccount(session)
            annotations.acknowledged(it)
        }
    }

    override suspend fun annotate(
        records: List<CollectionRecord>,
        changes: List<MorgaSyncChange>,
    ): List<MorgaSyncChange> = annotations.annotate(records, changes)

    override fun acknowledged(result: MorgaSyncApplyResult) {
        annotations.acknowledged(result)
    }
}
