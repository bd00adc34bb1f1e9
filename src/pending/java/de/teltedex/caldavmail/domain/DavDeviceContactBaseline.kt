package de.teltedex.caldavmail.domain

/** Observed text fields and postal rows of a device contact, used as the merge baseline. */
data class DavDeviceContactBaseline(
    val candidate: DavDeviceContactCandidate,
    val nativeUid: String,
    val name: String,
    val fields: List<VCardProperty>,
    val postals: List<DavDeviceContactPostal>,
) {
    fun validate() {
        // Rejects a candidate whose encoding does not decode back to an equal value, so encode and
        // decode stay inverse.
        require(DavDeviceContactCandidate.decode(candidate.encode()) == candidate)
        val restored = projection().candidate()
        // The projection never carries a photo, so the restored candidate is compared with the
        // stored photo digest put back; every other candidate field must round-trip exactly.
        require(restored.copy(photoDigest = candidate.photoDigest) == candidate)
    }

    fun encode(): String {
        validate()
        val baseline = CollectionFields.encode(
            "dav-contact-native-baseline-v1",
            candidate.encode(),
            nativeUid,
            name,
            CollectionFields.encode(*fields.map {
                CollectionFields.encode(it.name, it.header, it.value)
            }.toTypedArray()),
            CollectionFields.encode(*postals.map {
                CollectionFields.encode(
                    it.rowId.toString(),
                    it.ordinal.toString(),
                    it.formatted?.let { "text" } ?: "null",
                    it.formatted.orEmpty(),
                )
            }.toTypedArray()),
        )
        // The same 32,000,000-character limit is enforced by decode, so any encoded baseline can
        // be read back.
        require(baseline.length <= 32_000_000)
        return baseline
    }

    fun mergeInto(
        source: VCardDocument,
        current: DavDeviceContactProjection,
    ): VCardDocument? {
        validate()
        return mergeDavDeviceContactProjection(
            source,
            projection(),
            current,
            candidate.photoDigest != current.candidate().photoDigest,
        )
    }

    /** Merges against another baseline; the photo comes from [image] when the digest changed. */
    internal fun mergeFromMetadata(
        source: VCardDocument,
        current: DavDeviceContactBaseline,
        image: String?,
    ): VCardDocument? {
        validate()
        current.validate()
        val replacePhoto = candidate.photoDigest != current.candidate.photoDigest
        if (replacePhoto) {
            val digest = image?.let { calendarOriginalDigest(it.encodeToByteArray()) }.orEmpty()
            // A changed digest must match the digest of the supplied image; a missing image yields
            // an empty digest and fails unless the current digest is also empty.
            require(digest == current.candidate.photoDigest)
        }
        // The photo is sent only when the digests differ, so an unchanged photo is never
        // rewritten.
        val projection = current.projection().copy(photo = if (replacePhoto) image else null)
        return mergeDavDeviceContactProjection(source, projection(), projection, replacePhoto)
    }

    internal fun textProjection(): VCardDocument {
        validate()
        return projection().card
    }

    private fun projection(): DavDeviceContactProjection {
        require(nativeUid.isNotBlank() && '\r' !in nativeUid && '\n' !in nativeUid && name.isNotBlank())
        // These properties are written by projection() itself; a stored copy would duplicate them
        // in the rebuilt card.
        require(fields.none { it.name in setOf("BEGIN", "END", "VERSION", "UID", "FN", "PHOTO") })
        require(fields.all {
            '\r' !in it.header && '\n' !in it.header && '\r' !in it.value && '\n' !in it.value &&
                it.header.substringBefore(';') == it.name
        })
        val card = StringBuilder()
        card.append("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:").append(nativeUid).append("\r\n")
        card.append("FN:").append(VCardDocument.escape(name)).append("\r\n")
        fields.forEach { card.append(it.header).append(':').append(it.value).append("\r\n") }
        card.append("END:VCARD\r\n")
        val parsed = VCardDocument(card.toString()).validate()
        // A card without linked device fields cannot act as a baseline.
        require(parsed.linkedDeviceFields() != null)
        return DavDeviceContactProjection(
            candidate.bindingId, candidate.rawId, candidate.nativeRevision,
            parsed, null, postals, candidate.opaqueDigest,
        )
    }

    companion object {
        fun capture(value: DavDeviceContactProjection): DavDeviceContactBaseline {
            require(value.card.values("VERSION") == listOf("4.0") &&
                value.card.values("UID").size == 1 && value.card.values("FN").size == 1)
            val candidate = value.candidate()
            return DavDeviceContactBaseline(
                candidate, value.card.uid, value.card.displayName,
                value.card.properties.filterNot { it.name in setOf("BEGIN", "END", "VERSION", "UID", "FN") },
                value.postals.toList(),
            ).also { it.validate() }
        }

        fun decode(raw: String): DavDeviceContactBaseline {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            require(f.size == 6 && f[0] == "dav-contact-native-baseline-v1")
            val fields = CollectionFields.decode(f[4]).map {
                val p = CollectionFields.decode(it); require(p.size == 3); VCardProperty(p[0], p[1], p[2])
            }
            val postals = CollectionFields.decode(f[5]).map {
                val p = CollectionFields.decode(it)
                require(p.size == 4 && (p[2] == "null" || p[2] == "text") &&
                    !(p[2] == "null" && p[3].isNotEmpty()))
                DavDeviceContactPostal(p[0].toLong(), p[1].toInt(), p[3].takeIf { p[2] == "text" })
            }
            return DavDeviceContactBaseline(
                DavDeviceContactCandidate.decode(f[1]), f[2], f[3], fields, postals,
            ).also { it.validate() }
        }
    }
}
