/*
 * Routes a MorgaCloudService's calendar-attachment calls to a hosted DAV file endpoint, scoped by
 * collection, epoch, optional URI and, for writes, an operation id with its expected revision.
 * Downloads are cached per id, and each id whose file passes the checks is recorded in fileIds.
 * Uploads are allowed only when an operation id was given.
 */
package de.teltedex.caldavmail.domain

class MorgaHostedDavFiles(
    private val http: MorgaHostedDavHttp,
    collectionId: String,
    epoch: Long,
    operationId: String?,
    collectionUri: String?,
    expectedRevision: Long?
) {
    init {
        require(collectionUri == null || collectionUri.isNotBlank())
        require(epoch > 0)
        require(operationId == null || collectionUri != null)
        // An operation id and an expected revision must come together or not at all; for example,
        // operationId "op" with expectedRevision null fails here.
        require((operationId == null && expectedRevision == null) || (operationId != null && operationId.isNotBlank() && expectedRevision != null && expectedRevision >= 0))
    }
    private val writable = operationId != null
    /**
     * This map is sent with every request; the uri and the operation pair are added only when
     * present.
     */
    private val scope = mapOf("collection_id" to collectionId, "epoch" to epoch.toString()) +
        collectionUri?.let { mapOf("uri" to it) }.orEmpty() +
        if (operationId == null) emptyMap() else mapOf("operation_id" to operationId, "expected_dav_revision" to expectedRevision.toString())
    private val cached = mutableMapOf<String, MorgaVaultCipher>()
    private val referenced = linkedSetOf<String>()

    /**
     * Sorted, so the order does not depend on the order of access.
     */
    val fileIds: List<String> get() = referenced.sorted()

    private fun query(id: String): Map<String, String> {
        // An id must be exactly 64 lowercase hex characters; uppercase is rejected.
        require(id.matches(Regex("[a-f0-9]{64}")))
        return scope + ("id" to id)
    }

    private suspend fun download(id: String): MorgaVaultCipher {
        // Only the cache lookup runs guarded; the remote fetch happens outside of it.
        val file = http.guarded { cached[id] } ?: http.downloadFile(query(id)).also { cached[id] = it }
        require(file.vaultId == id && file.formatVersion == 1)
        // An id is recorded only after its file passes the id and format check.
        referenced += id
        return file
    }

    fun serviceAdapter(service: MorgaCloudService, expectedSession: MorgaCloudSession): MorgaCloudService = object : MorgaCloudService by service {
        override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean {
            // A session for another user or device fails with IllegalArgumentException.
            require(session.userId == expectedSession.userId && session.deviceId == expectedSession.deviceId)
            // Files outside the scope or not found count as absent.
            return try { download(id); true }
            catch (exception: MorgaHostedDavFailure) {
                if (exception.code in setOf("dav_file_scope", "file_not_found")) false else throw exception
            }
        }

        override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher {
            require(session.userId == expectedSession.userId && session.deviceId == expectedSession.deviceId)
            return download(id)
        }

        override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, file: MorgaVaultCipher) {
            require(session.userId == expectedSession.userId && session.deviceId == expectedSession.deviceId)
            check(writable) { "Neue Dateien benötigen eine eigene Veröffentlichungsvorbereitung." }
            require(file.vaultId == id && file.formatVersion == 1)
            http.uploadFile(query(id), file)
            // Dropping the cache entry makes download fetch and recheck the stored copy.
            cached.remove(id)
            download(id)
        }
    }
}
