/*
 * Links a replacement payload to the parent operation it supersedes by the parent's id, state and
 * a digest of its encoded form. forOperation builds one, encode validates it and writes five
 * version-tagged CollectionFields, and decodeOrNull reverses that.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactReplacement(
    val parentId: String,
    val previousState: DavDeviceOperationState,
    val parentDigest: String,
    val payload: String,
) {
    fun encode(): String {
        // Only parents in one of these three states may be replaced; a failed require throws
        // IllegalArgumentException.
        require(parentId.isNotBlank() && previousState in setOf(
            DavDeviceOperationState.PREPARED,
            DavDeviceOperationState.NOT_APPLIED,
            DavDeviceOperationState.SUSPENDED,
        ))
        require(parentDigest.matches(Regex("[0-9a-f]{64}")) && payload.isNotBlank())
        // The payload must itself be a CollectionFields encoding led by this same version tag.
        require(CollectionFields.decode(payload).firstOrNull() == VERSION)
        return CollectionFields.encode(
            VERSION,
            parentId,
            previousState.name,
            parentDigest,
            payload,
        )
    }

    companion object {
        private const val VERSION = "dav-contact-replacement-v1"

        fun forOperation(
            parent: DavDeviceOperation,
            payload: String,
        ): DavDeviceContactReplacement =
            DavDeviceContactReplacement(
                parent.id,
                parent.state,
                calendarOriginalDigest(parent.encode().encodeToByteArray()),
                payload,
            )

        fun decodeOrNull(raw: String): DavDeviceContactReplacement? {
            val fields = runCatching { CollectionFields.decode(raw) }.getOrNull() ?: return null
            if (fields.firstOrNull() != VERSION) return null
            // A foreign tag returns null, but a matching tag with the wrong field count or state
            // name throws.
            require(fields.size == 5)
            // Re-encoding validates the decoded fields.
            return DavDeviceContactReplacement(
                fields[1],
                DavDeviceOperationState.valueOf(fields[2]),
                fields[3],
                fields[4],
            ).also { it.encode() }
        }
    }
}
