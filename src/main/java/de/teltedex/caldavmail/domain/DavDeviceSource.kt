/*
 * Holds one device collection source and round-trips it as a string: encode passes four fields to
 * CollectionFields, and decode rebuilds the kind from its enum name and runs validate, so blank
 * keys or an unknown kind throw.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceSource(
    val deviceKey: String,
    val kind: DavDeviceKind,
    val accountKey: String,
    val collectionId: String,
) {
    fun validate() {
        require(
            deviceKey.isNotBlank() &&
                accountKey.isNotBlank() &&
                collectionId.isNotBlank(),
        )
    }

    fun encode(): String = CollectionFields.encode(
        deviceKey,
        kind.name,
        accountKey,
        collectionId,
    )

    companion object {
        fun decode(raw: String): DavDeviceSource {
            val fields = CollectionFields.decode(raw)
            // Any other field count throws before the fields are indexed.
            require(fields.size == 4)
            return DavDeviceSource(
                deviceKey = fields[0],
                kind = DavDeviceKind.valueOf(fields[1]),
                accountKey = fields[2],
                collectionId = fields[3],
            ).also { it.validate() }
        }
    }
}
