package de.teltedex.caldavmail.domain

/**
 * Vollständige Contacts-Art: genau ein VCARD4-`ADR` entspricht genau einem nativen Postal-Row.
 */
data class DavDeviceContactProjection(
    val bindingId: String,
    val rawId: Long,
    val nativeRevision: String,
    val card: VCardDocument,
    val photo: String?,
    val postals: List<DavDeviceContactPostal>,
    val opaqueDigest: String,
) {
    fun candidate(): DavDeviceContactCandidate {
        require(bindingId.isNotBlank() && rawId > 0 && nativeRevision.isNotBlank() && opaqueDigest.isNotBlank())
        card.validate()
        photo?.let(::validateContactPhoto)
        // Duplicate row ids would collapse in the associate map below.
        require(postals.map { it.rowId }.distinct().size == postals.size)
        require(postals.all { it.rowId > 0 && it.ordinal >= 0 })
        // The postal ordinals must be exactly 0 until the number of ADR values, each used once, so
        // every ADR maps to one native row; for example, three ADR values need the ordinals
        // {0,1,2}.
        require(postals.map { it.ordinal }.sorted() == card.values("ADR").indices.toList())
        return DavDeviceContactCandidate(
            bindingId = bindingId,
            rawId = rawId,
            nativeRevision = nativeRevision,
            localCardDigest = card.raw.digest(),
            photoDigest = photo?.digest().orEmpty(),
            opaqueDigest = opaqueDigest,
            addressDigests = postals.associate {
                // The "null"/"text" tag keeps a missing formatted address digesting differently
                // from an empty one.
                it.rowId to CollectionFields.encode(
                    it.ordinal.toString(),
                    if (it.formatted == null) "null" else "text",
                    it.formatted.orEmpty(),
                ).digest()
            },
        )
    }
}
