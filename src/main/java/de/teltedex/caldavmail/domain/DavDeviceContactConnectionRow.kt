/*
 * Holds one stored link between a contact entity and a target contact, flattened through
 * CollectionFields into eight fields in a fixed order; decode must read them back in the same
 * order that encode writes them.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactConnectionRow(
    val entityKey: String,
    val previousMappingDigest: String,
    val mapping: DavDeviceMapping,
    val targetContactId: String,
    val pending: DavDeviceOperation?,
    val previousOperationId: String,
    val originalDigest: String,
    val originalPhotoDigest: String,
) {
    /**
     * A null pending operation is written as an empty field, which decode turns back into null.
     */
    fun encode(): String = CollectionFields.encode(
        entityKey,
        previousMappingDigest,
        mapping.encode(),
        targetContactId,
        pending?.encode().orEmpty(),
        previousOperationId,
        originalDigest,
        originalPhotoDigest,
    )

    companion object {
        fun decode(raw: String): DavDeviceContactConnectionRow {
            val f = CollectionFields.decode(raw)
            // Any other field count fails with IllegalArgumentException rather than assigning
            // fields to the wrong properties.
            require(f.size == 8)
            return DavDeviceContactConnectionRow(
                entityKey = f[0],
                previousMappingDigest = f[1],
                mapping = DavDeviceMapping.decode(f[2]),
                targetContactId = f[3],
                pending = f[4].takeIf(String::isNotEmpty)?.let(DavDeviceOperation::decode),
                previousOperationId = f[5],
                originalDigest = f[6],
                originalPhotoDigest = f[7],
            )
        }
    }
}
