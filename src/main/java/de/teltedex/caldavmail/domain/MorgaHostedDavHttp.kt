/*
 * Runs hosted DAV operations (JSON requests, paged record reads, file downloads and uploads), each
 * between two account checks. The primary constructor takes these operations as function values,
 * and the secondary constructor binds them to a MorgaCloudService and session. The record and file
 * defaults call error(), so callers that leave them out get an IllegalStateException when the
 * operation is used.
 */
package de.teltedex.caldavmail.domain

import java.util.NoSuchElementException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class MorgaHostedDavHttp(
    private val send: suspend (MorgaDavRequest) -> String,
    private val requireCurrentAccount: suspend () -> Unit,
    private val readRecords: suspend (
        collection: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expected: Long?,
    ) -> MorgaDavPrivatePage = { _, _, _, _, _ ->
        error("DAV-Datensatzabruf fehlt.")
    },
    private val getFile: suspend (Map<String, String>) -> MorgaVaultCipher = {
        error("DAV-Dateiabruf fehlt.")
    },
    private val putFile: suspend (Map<String, String>, MorgaVaultCipher) -> Unit =
        { _, _ -> error("DAV-Dateisicherung fehlt.") },
) {
    // Every lambda captures the same session, and a null request body stays null rather than
    // becoming text.
    constructor(
        service: MorgaCloudService,
        session: MorgaCloudSession,
        requireCurrentAccount: suspend () -> Unit,
    ) : this(
        send = { value -> service.hostedDavRequest(
            session = session,
            method = value.method,
            endpoint = value.endpoint,
            query = value.query,
            body = value.body?.toString(),
            changes = value.changes,
        ) },
        requireCurrentAccount = requireCurrentAccount,
        readRecords = { collection, epoch, after, limit, expected ->
            service.hostedDavRecords(
                session = session,
                collectionId = collection,
                epoch = epoch,
                after = after,
                limit = limit,
                expectedSyncRevision = expected,
            )
        },
        getFile = { query -> service.downloadHostedDavFile(session, query) },
        putFile = { query, value -> service.uploadHostedDavFile(session, query, value) },
    )

    // Checks the current account both before and after the load.
    suspend fun <T> guarded(load: suspend () -> T): T {
        // If load throws, the second check never runs, and a result is returned only when both
        // checks pass.
        requireCurrentAccount()
        return load().also { requireCurrentAccount() }
    }

    suspend fun <T> request(
        value: MorgaDavRequest,
        decode: (JsonObject) -> T,
    ): T {
        // Only the network call is guarded, so decoding runs after both account checks.
        val raw = guarded { send(value) }
        // Malformed JSON and a non-object root both surface as IllegalArgumentException, and
        // decode failures of these three types become MorgaDavInvalidResponse without the original
        // cause. Any other exception from decode passes through unchanged.
        return try {
            decode(Json.parseToJsonElement(raw).jsonObject)
        } catch (e: IllegalArgumentException) {
            throw MorgaDavInvalidResponse()
        } catch (e: IllegalStateException) {
            throw MorgaDavInvalidResponse()
        } catch (e: NoSuchElementException) {
            throw MorgaDavInvalidResponse()
        }
    }

    suspend fun records(
        collection: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expected: Long?,
    ): MorgaDavPrivatePage {
        // Errors from readRecords, including the missing-default error, propagate as thrown.
        return guarded {
            readRecords(
                collection,
                epoch,
                after,
                limit,
                expected,
            )
        }
    }

    suspend fun downloadFile(query: Map<String, String>): MorgaVaultCipher {
        return guarded { getFile(query) }
    }

    suspend fun uploadFile(query: Map<String, String>, cipher: MorgaVaultCipher) {
        guarded { putFile(query, cipher) }
    }
}
