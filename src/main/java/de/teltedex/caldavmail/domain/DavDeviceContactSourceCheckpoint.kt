/*
 * Records an address-book contact's source state together with its native push context as a
 * validated, versioned field list. encode checks every rule before writing, decode calls encode
 * again so bad stored data fails on load, and mapping stores encode's output as its baseline,
 * which fromMapping decodes and checks.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactSourceCheckpoint(
    val source: DavDeviceSource,
    val repositoryScope: String,
    val bookId: String,
    val contactId: String,
    val username: String,
    val href: String,
    val remoteVersion: String,
    val sourceDigest: String,
    val native: DavDeviceContactPushContext,
    val operationId: String,
    val sourceDeleted: Boolean = sourceDigest == "deleted",
) {
    fun encode(): String {
        // Each require throws IllegalArgumentException on failure, so mapping() also throws for an
        // invalid checkpoint.
        source.validate(); native.validate(); require(source.kind == DavDeviceKind.ADDRESS_BOOK && repositoryScope.isNotBlank() && bookId.isNotBlank() && contactId.isNotBlank())
        require(operationId.isNotBlank() && operationId.length <= 200)
        // A sourceDeleted passed explicitly must still agree with the "deleted" digest marker.
        require(href.isNotBlank() && sourceDigest.isNotBlank() && sourceDeleted == (sourceDigest == "deleted"))
        // A deleted source carries an empty remote version, while a live one needs a non-blank
        // one.
        require(if (sourceDeleted) remoteVersion.isEmpty() else remoteVersion.isNotBlank())
        // v1 when both deleted flags agree; otherwise v2/v3 with the source flag appended
        return CollectionFields.encode(*arrayOf(
            if (sourceDeleted == native.deleted) "dav-contact-source-checkpoint-v1" else if (native.deleted) "dav-contact-source-checkpoint-v3" else "dav-contact-source-checkpoint-v2",
            source.encode(), repositoryScope, bookId, contactId, username, href, remoteVersion, sourceDigest, native.encode(), operationId,
        ).let { if (sourceDeleted == native.deleted) it else it + sourceDeleted.toString() })
    }

    /**
     * The raw id is stored as text, and the baseline projection is the whole encoded checkpoint.
     */
    fun mapping(): DavDeviceMapping = DavDeviceMapping(
        contactId,
        href,
        native.candidate.rawId.toString(),
        remoteVersion,
        native.candidate.nativeRevision,
        encode(),
    )

    companion object {
        fun decode(raw: String): DavDeviceContactSourceCheckpoint {
            val f = CollectionFields.decode(raw)
            // Tag and field count must match: 11 fields for v1, or 12 for v2 and v3, whose last
            // field is the strict "true"/"false" source flag.
            require((f.size == 11 && f[0] == "dav-contact-source-checkpoint-v1") || (f.size == 12 && f[0] in setOf("dav-contact-source-checkpoint-v2", "dav-contact-source-checkpoint-v3")))
            // Calling encode() on the result re-runs every encode check and rejects decoded values
            // that break them.
            return DavDeviceContactSourceCheckpoint(
                source = DavDeviceSource.decode(f[1]),
                repositoryScope = f[2],
                bookId = f[3],
                contactId = f[4],
                username = f[5],
                href = f[6],
                remoteVersion = f[7],
                sourceDigest = f[8],
                native = DavDeviceContactPushContext.decode(f[9]),
                operationId = f[10],
                sourceDeleted = if (f.size == 12) f[11].toBooleanStrict() else f[8] == "deleted",
            ).also { it.encode() }
        }

        fun fromMapping(mapping: DavDeviceMapping): DavDeviceContactSourceCheckpoint {
            val result = decode(mapping.baselineProjection)
            // Rejects a baseline whose rebuilt mapping differs from the stored mapping in any
            // field.
            require(result.mapping() == mapping)
            return result
        }
    }
}
