/*
 * Wraps the hosted DAV JSON API as suspend calls that return domain values. Credential listing,
 * selection and credential changes go through the private request helper to dav-access.php, while
 * unlockHeader sends a GET with query parameters to dav-sync.php. Each public method checks its
 * arguments with require before any request is sent. It then hands a MorgaDavRequest and a decode
 * lambda to the single MorgaHostedDavHttp instance, which every constructor builds together with
 * requireCurrentAccount. A malformed or unexpected response makes the decode lambda throw instead
 * of returning a partial value.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** HTTP client for the hosted DAV access and sync endpoints. */
class MorgaHostedDavClient(
    private val http: MorgaHostedDavHttp,
) {
    /**
     * The send function receives only the request method and the body's JSON text from toString,
     * or null when the request has no body.
     */
    constructor(
        send: suspend (String, String?) -> String,
        requireCurrentAccount: suspend () -> Unit,
    ) : this(MorgaHostedDavHttp({ request -> send(request.method, request.body?.toString()) }, requireCurrentAccount))

    constructor(service: MorgaCloudService, session: MorgaCloudSession, requireCurrentAccount: suspend () -> Unit) :
        this(MorgaHostedDavHttp(service, session, requireCurrentAccount))

    /**
     * Credentials and their scopes are mapped in response order. Map.getValue throws
     * NoSuchElementException when a required key such as credentials or scopes is absent.
     */
    suspend fun access(): MorgaDavAccess = request("GET") { root ->
        val accountPlan = root.davText("account_plan")
        val credentials = root.getValue("credentials").jsonArray.map { credential ->
            val item = credential.jsonObject
            MorgaDavCredential(
                id = item.davText("id"),
                label = item.davText("label"),
                revoked = item.getValue("revoked_at") !is JsonNull,
                scopes = item.getValue("scopes").jsonArray.map { scope ->
                    val value = scope.jsonObject
                    MorgaDavAccessScope(
                        collectionId = value.davText("collection_id"),
                        kind = value.davText("kind"),
                        displayName = value.davOptionalText("display_name"),
                        canWrite = value.davFlag("can_write"),
                        available = value.davFlag("available"),
                        url = value.davOptionalText("url"),
                    )
                },
            )
        }
        MorgaDavAccess(accountPlan, credentials)
    }

    /**
     * The team flag selects the team_unlock view instead of unlock. The response must echo the
     * same collection_id and epoch, so a header for a different collection or epoch is never
     * returned.
     */
    suspend fun unlockHeader(
        collectionId: String,
        epoch: Long,
        team: Boolean = false,
    ): MorgaDavUnlockHeader {
        // Blank ids and epochs of zero or below are rejected before any request is made.
        require(collectionId.isNotBlank() && epoch > 0)
        return http.request(
            MorgaDavRequest(
                method = "GET",
                endpoint = "dav-sync.php",
                query = mapOf(
                    "view" to if (team) "team_unlock" else "unlock",
                    "collection_id" to collectionId,
                    "epoch" to epoch.toString(),
                ),
            ),
        ) { root ->
            require(root.davText("collection_id") == collectionId && root.davRevision("epoch") == epoch)
            // Between 1 and 100 wrappings are accepted, so an empty array fails.
            val wrappings = root.getValue("key_wrappings").jsonArray
                .also { require(it.size in 1..100) }
                .map { element ->
                    val item = element.jsonObject
                    val kdf = item.getValue("kdf_parameters").jsonObject
                    MorgaVaultKeyWrapping(
                        id = item.davText("id"),
                        type = item.davText("type"),
                        deviceId = item.davOptionalText("device_id"),
                        kdfAlgorithm = item.davText("kdf_algorithm"),
                        kdfSalt = item.davText("kdf_salt"),
                        kdfIterations = kdf.getValue("iterations").jsonPrimitive.int,
                        kdfKeyLength = kdf.getValue("key_length").jsonPrimitive.int,
                        wrapAlgorithm = item.davText("wrap_algorithm"),
                        wrapNonce = item.davText("wrap_nonce"),
                        wrappedKey = item.davText("wrapped_key"),
                    ).also { wrapping ->
                        require(wrapping.type == "password" && wrapping.deviceId == null)
                        // Every wrapping must be a device-less password wrapping using
                        // PBKDF2-HMAC-SHA256 with 100,000 to 2,000,000 iterations and a 32-byte
                        // key, wrapped with AES-256-GCM. A single non-matching entry fails the
                        // whole call instead of being skipped.
                        require(wrapping.kdfAlgorithm == "PBKDF2-HMAC-SHA256")
                        require(wrapping.kdfIterations in 100_000..2_000_000)
                        require(wrapping.kdfKeyLength == 32)
                        require(wrapping.wrapAlgorithm == "AES-256-GCM")
                        // Byte-length checks apply to the output of calendarOriginalBytes: the
                        // salt must be 16 to 128 bytes, the nonce 12 bytes and the wrapped key 48
                        // bytes.
                        require(calendarOriginalBytes(requireNotNull(wrapping.kdfSalt)).size in 16..128)
                        val nonce = calendarOriginalBytes(requireNotNull(wrapping.wrapNonce))
                        require(nonce.size == 12 && calendarOriginalBytes(wrapping.wrappedKey).size == 48)
                    }
                }
            val vaultId = root.davText("vault_id")
            // The vault id must also be non-blank, or no header is built.
            require(vaultId.isNotBlank())
            MorgaDavUnlockHeader(collectionId, epoch, vaultId, wrappings)
        }
    }

    /**
     * Sends the caller's known revision as expected_revision. The result carries the revision,
     * selected flag and key_epoch from the response.
     */
    suspend fun select(collectionId: String, revision: Long, selected: Boolean, displayName: String) =
        run {
            // Revision 0 is allowed, and the display name may be at most 240 characters;
            // collectionId itself is not checked here.
            require(revision >= 0 && displayName.length <= 240)
            request(
                "POST",
                buildJsonObject {
                    put("action", "selection")
                    put("collection_id", collectionId)
                    put("expected_revision", revision)
                    put("selected", selected)
                    put("display_name", displayName)
                },
            ) { root ->
                MorgaDavSelection(
                    root.davText("id"),
                    root.davRevision("revision"),
                    root.davFlag("selected"),
                    root.davRevision("key_epoch"),
                )
            }
        }

    suspend fun createCredential(label: String, scopes: List<MorgaDavScope>) = run {
        // Requires a non-blank label of at most 120 characters and 1 to 100 scopes.
        require(label.isNotBlank() && label.length <= 120)
        require(scopes.size in 1..100)
        // Each collection may appear only once. For example, two scopes with the same collectionId
        // give a distinct count of 1 against a size of 2, so require throws.
        require(scopes.map(MorgaDavScope::collectionId).distinct().size == scopes.size)
        request(
            "POST",
            buildJsonObject {
                put("action", "create_credential")
                put("label", label)
                put(
                    "scopes",
                    buildJsonArray {
                        scopes.forEach { scope ->
                            add(
                                buildJsonObject {
                                    put("collection_id", scope.collectionId)
                                    put("can_write", scope.canWrite)
                                },
                            )
                        }
                    },
                )
            },
        ) { root -> MorgaDavCreatedCredential(root.davText("username"), root.davText("password")) }
    }

    /**
     * check throws IllegalStateException unless the response reports revoked as true, so a call
     * that returns has a confirmed revocation.
     */
    suspend fun revokeCredential(id: String) {
        request(
            "POST",
            buildJsonObject {
                put("action", "revoke_credential")
                put("credential_id", id)
            },
        ) { root -> check(root.davFlag("revoked")) }
    }

    /**
     * Pins the endpoint to dav-access.php with no query. GET calls pass no body.
     */
    private suspend fun <T> request(
        method: String,
        body: JsonObject? = null,
        decode: (JsonObject) -> T,
    ): T = http.request(
        MorgaDavRequest(
            method = method,
            endpoint = "dav-access.php",
            body = body,
        ),
        decode,
    )
}
