/*
 * Turns a digest snapshot of one device contact into a single versioned string and parses it back
 * with checks. encode nests the postal map as its own CollectionFields string, sorted by row id,
 * so equal maps give equal text. decode reverses that layout and rejects input whose shape or
 * values don't fit.
 */
package de.teltedex.caldavmail.domain

/**
 * Digest snapshot of a device contact, serialized through [CollectionFields].
 * Postal digests are keyed by row id.
 */
data class DavDeviceContactCandidate(
    val bindingId: String,
    val rawId: Long,
    val nativeRevision: String,
    val textDigest: String,
    val photoDigest: String,
    val opaqueDigest: String,
    val postalDigests: Map<Long, String>
) {
    /**
     * Field order must match the indices decode reads. Example: postal {7:"b", 3:"a"} becomes
     * inner fields "3","a","7","b".
     */
    fun encode(): String = CollectionFields.encode(
        Version,
        bindingId,
        rawId.toString(),
        nativeRevision,
        textDigest,
        photoDigest,
        opaqueDigest,
        CollectionFields.encode(
            *postalDigests.entries.sortedBy { it.key }
                .flatMap { listOf(it.key.toString(), it.value) }
                .toTypedArray()
        )
    )

    companion object {
        private const val Version = "dav-contact-candidate-v1"
        // Failed checks throw IllegalArgumentException from require, and non-numeric ids throw
        // NumberFormatException from toLong.
        fun decode(raw: String): DavDeviceContactCandidate {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 8 && fields[0] == Version &&
                fields[1].isNotBlank()
            )
            val postalFields = CollectionFields.decode(fields[7])
            // Inner fields alternate id and digest, so an odd count means an incomplete pair.
            require(postalFields.size % 2 == 0)
            val postalEntries = postalFields.chunked(2).map {
                it[0].toLong() to it[1]
            }
            // Row ids must not repeat
            require(postalEntries.map { it.first }.distinct().size == postalEntries.size)
            val result = DavDeviceContactCandidate(
                bindingId = fields[1],
                rawId = fields[2].toLong(),
                nativeRevision = fields[3],
                textDigest = fields[4],
                photoDigest = fields[5],
                opaqueDigest = fields[6],
                postalDigests = postalEntries.toMap()
            )
            // A digest must be 64 lowercase hex characters. Only photoDigest may also be empty.
            val digest = Regex("[0-9a-f]{64}")
            require(result.rawId > 0 &&
                listOf(result.nativeRevision, result.textDigest, result.opaqueDigest).all { digest.matches(it) }
            )
            require(result.photoDigest.isEmpty() || digest.matches(result.photoDigest))
            require(result.postalDigests.all { (id, value) -> id > 0 && digest.matches(value) })
            return result
        }
    }
}
