/*
 * Publishes a locally stored calendar original to the cloud as separate part blobs plus one
 * manifest blob, and rebuilds it from those blobs. Upload loads the local document, publishes each
 * 2 MiB slice as Base64 under the part scope, and then publishes a manifest that lists the local
 * manifest encoding and the returned part ids. The manifest's id becomes the remote reference.
 * Download either proves that a local copy reproduces that id, or fetches and checks the manifest
 * and each part and hands the joined bytes to the local store.
 */
package de.teltedex.caldavmail.domain

import kotlin.text.Regex

/**
 * Upper bound on the UTF-8 cloud manifest before Base64; upload and download both enforce it.
 */
private const val ORIGINAL_CLOUD_MANIFEST_MAX_BYTES = 16 * 1024
internal val originalCloudId = Regex("[a-f0-9]{64}")
private const val ORIGINAL_CLOUD_MANIFEST = "calendar-original-cloud-manifest-v1"

class CalendarOriginalDocumentSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val local: CalendarOriginalDocuments,
    identityScope: String = session.userId,
) {
    private val blobs = CalendarAuthenticatedFileSync(service, session, key, identityScope)

    suspend fun upload(reference: CalendarOriginalReference): CalendarOriginalRemoteReference =
        uploadWithFiles(reference).reference

    suspend fun uploadWithFiles(
        reference: CalendarOriginalReference
    ): CalendarOriginalPublication {
        val document = local.load(reference)
        val ids = mutableSetOf<String>()
        // Each part is published as soon as it is encoded, and its returned id is kept in a set,
        // so an id returned twice is listed once.
        val encodedManifest = document.cloudManifest { part ->
            publish(part, PART_SCOPE).also(ids::add)
        }
        // The manifest is published last because its content holds the part ids; its own id
        // becomes the remote reference id.
        val manifest = publish(encodedManifest, MANIFEST_SCOPE).also(ids::add)
        return CalendarOriginalPublication(
            reference = CalendarOriginalRemoteReference(
                id = manifest,
                document = reference,
            ),
            fileIds = ids.sorted(),
        )
    }

    private suspend fun CalendarOriginalDocument.cloudManifest(
        id: suspend (String) -> String,
    ): String {
        val manifest = local.manifest(reference)
        val bytes = originalUtf8(text)
        // Ids stay in manifest part order, which download relies on when it pairs fields[2 +
        // index] with part index.
        val ids = manifest.parts.mapIndexed { index, part ->
            // Parts are laid out in fixed 2 MiB slots.
            val start = index * 2_097_152
            id(calendarOriginalBase64(bytes.copyOfRange(start, start + part.size)))
        }
        // Fields are the format marker, the local manifest encoding and one id per part, so a
        // three-part original gives five fields; the size limit applies to the UTF-8 bytes before
        // Base64.
        return calendarOriginalBase64(originalUtf8(CollectionFields.encode(
            "calendar-original-cloud-manifest-v1",
            manifest.encode(),
            *ids.toTypedArray(),
        ))
            .also { require(it.size <= ORIGINAL_CLOUD_MANIFEST_MAX_BYTES) })
    }

    suspend fun download(
        reference: CalendarOriginalRemoteReference,
        preferLocal: Boolean = false,
    ): CalendarOriginalDocument? {
        reference.validate()
        if (preferLocal) {
            // Here id only computes ids and publishes nothing; when no local copy exists,
            // execution falls through to the remote fetch.
            local.loadIfPresent(reference.document)?.let { document ->
                val encodedManifest = document.cloudManifest { part ->
                    id(part, PART_SCOPE)
                }
                val id = id(encodedManifest, MANIFEST_SCOPE)
                if (id != reference.id)
                    throw IllegalArgumentException(
                        "Das lokale Kalenderoriginal stimmt nicht mit Benutzer, " +
                            "Schlüssel und Cloudreferenz überein."
                    )
                return document
            }
        }
        // Base64 length of a manifest of at most 16384 bytes.
        val manifestEncoded = fetch(
            reference.id,
            MANIFEST_SCOPE,
            21_848,
        )
        val manifestBytes = calendarOriginalBytes(manifestEncoded)
        require(manifestBytes.size <= ORIGINAL_CLOUD_MANIFEST_MAX_BYTES)
        val fields = CollectionFields.decode(manifestBytes.decodeToString(throwOnInvalidSequence = true))
        // Two fixed fields plus one id per referenced part are required; for example, a three-part
        // reference needs exactly five fields.
        require(
            fields.size == reference.document.parts + 2 &&
                fields[0] == "calendar-original-cloud-manifest-v1"
        )
        val manifest = CalendarOriginalManifest.decode(fields[1])
        if (manifest.reference != reference.document)
            throw IllegalArgumentException(
                "Die Kalenderoriginal-Generation stimmt nicht überein."
            )
        val ids = fields.drop(2)
        require(ids.all(originalCloudId::matches))
        val bytes = ByteArray(reference.document.size)
        var destination = 0
        // Each fetch is capped at the Base64 length of its declared size: a full 2,097,152-byte
        // part gives (2,097,154 / 3) * 4 = 2,796,204 characters.
        manifest.parts.forEachIndexed { index, part ->
            val encodedPart = fetch(
                ids[index],
                PART_SCOPE,
                ((part.size + 2) / 3) * 4,
            )
            val segment = checkedOriginalPart(encodedPart, part)
            segment.copyInto(bytes, destination)
            destination += segment.size
        }
        // The local store rechecks the total size and digest, writes the files and returns the
        // parsed document.
        return local.restore(reference.document, bytes)
    }

    private suspend fun id(data: String, scope: String) =
        blobs.id(data, scope)

    private suspend fun publish(data: String, scope: String) =
        blobs.publish(data, scope)

    private suspend fun fetch(
        id: String,
        scope: String,
        maxEncodedBytes: Int,
    ) = blobs.fetch(id, scope, maxEncodedBytes)

    /**
     * Parts and manifests use different scopes, and download must pass the same scope that upload
     * used for each kind.
     */
    private companion object {
        const val PART_SCOPE = "calendar-original-part-v1"
        const val MANIFEST_SCOPE = "calendar-original-manifest-v1"
    }
}
