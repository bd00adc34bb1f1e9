/*
 * Packs and unpacks the payload that acknowledges a native contact change, as a version tag plus
 * four fields joined by `CollectionFields`. `encode` checks the nested push context, a non-blank
 * parent id and a digest of exactly 64 lowercase hex characters before packing. `decode` reverses
 * this and applies the same checks.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactAckPayload(
    val mode: DavDeviceContactAckMode,
    val parentId: String,
    val mappingDigest: String,
    val before: DavDeviceContactPushContext,
) {
    fun encode(): String {
        before.validate()
        require(
            parentId.isNotBlank() && mappingDigest.matches(Regex("[0-9a-f]{64}")),
        )
        return CollectionFields.encode(
            *arrayOf(
                "dav-contact-native-ack-v1",
                mode.name,
                parentId,
                mappingDigest,
                before.encode(),
            ),
        )
    }

    companion object {
        fun decode(raw: String): DavDeviceContactAckPayload {
            val f = CollectionFields.decode(raw)
            // Exactly five fields, with the version tag first; anything else throws
            // `IllegalArgumentException`.
            require(f.size == 5 && f[0] == "dav-contact-native-ack-v1")
            // The trailing `encode()` call runs the same validation as encoding, so a decoded
            // payload that breaks those rules throws here instead of being returned.
            return DavDeviceContactAckPayload(
                DavDeviceContactAckMode.valueOf(f[1]),
                f[2],
                f[3],
                DavDeviceContactPushContext.decode(f[4]),
            ).also { it.encode() }
        }
    }
}
