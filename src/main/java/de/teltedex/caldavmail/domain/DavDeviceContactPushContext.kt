/*
 * Records what is known about a device contact before it is pushed. A context is either live,
 * carrying a candidate and the baseline it was captured from, or deleted, carrying a candidate
 * with fixed placeholder digests and no baseline. The live() and deleted() factories build it, and
 * encode() and decode() turn it into a four-field versioned record. Both encode() and decode() run
 * validate(), so a context that breaks these rules fails with an exception. The matches()
 * overloads then check whether a current projection or inventory still agrees with the captured
 * candidate.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactPushContext(
    val candidate: DavDeviceContactCandidate,
    val deleted: Boolean,
    val baseline: DavDeviceContactBaseline?
) {
    fun validate() {
        // The candidate must survive its own encode and decode unchanged, so any value its
        // encoding cannot carry fails here.
        require(DavDeviceContactCandidate.decode(candidate.encode()) == candidate)
        if (deleted) {
            // A deleted context has no baseline, uses the placeholder for both text and opaque
            // digests, and has an empty photo digest and no postal digests.
            require(baseline == null && candidate.textDigest == DELETED_DIGEST &&
                candidate.photoDigest.isEmpty() && candidate.opaqueDigest == DELETED_DIGEST &&
                candidate.postalDigests.isEmpty())
        } else {
            // Inside apply, this is the baseline, so the qualified this is needed to compare the
            // baseline's candidate with the context's candidate.
            requireNotNull(baseline).apply {
                validate()
                require(candidate == this@DavDeviceContactPushContext.candidate)
            }
        }
    }

    fun matches(current: DavDeviceContactProjection): Boolean =
        !deleted && candidate == current.candidate()

    /**
     * Gives true only for a deleted context when exactly one raw contact has the ID, it is flagged
     * deleted and its native revision is unchanged; no match or several matches give false.
     */
    fun matches(inventory: DavDeviceContactInventory): Boolean =
        deleted && inventory.bindingId == candidate.bindingId &&
            inventory.rawContacts.singleOrNull { it.id == candidate.rawId }?.let {
                it.long("deleted") == 1L &&
                    davDeviceContactNativeRevision(inventory, candidate.rawId) == candidate.nativeRevision
            } == true

    fun encode(): String {
        validate()
        return CollectionFields.encode(
            "dav-contact-push-context-v1",
            if (deleted) "deleted" else "live",
            candidate.encode(),
            baseline?.encode().orEmpty()
        )
    }

    companion object {
        // Placeholder digest that stands in for the hidden data of a deleted contact.
        private val DELETED_DIGEST: String
            get() = calendarOriginalDigest("dav-contact-deleted-hidden-data-v1".encodeToByteArray())

        fun live(projection: DavDeviceContactProjection): DavDeviceContactPushContext {
            val baseline = DavDeviceContactBaseline.capture(projection)
            return DavDeviceContactPushContext(baseline.candidate, false, baseline)
        }

        fun deleted(
            binding: DavDeviceBinding,
            inventory: DavDeviceContactInventory,
            rawId: Long
        ): DavDeviceContactPushContext {
            binding.validate()
            require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                inventory.bindingId == binding.id)
            // single throws when no raw contact or more than one has this ID.
            val raw = inventory.rawContacts.single { it.id == rawId }
            require(raw.long("deleted") == 1L)
            return DavDeviceContactPushContext(
                DavDeviceContactCandidate(
                    binding.id, rawId, davDeviceContactNativeRevision(inventory, rawId),
                    DELETED_DIGEST, "", DELETED_DIGEST, emptyMap()
                ), true, null
            )
        }

        fun decode(raw: String): DavDeviceContactPushContext {
            val fields = CollectionFields.decode(raw)
            // There must be exactly four fields: the version tag, the state, the candidate and the
            // baseline, which is empty for deleted contexts.
            require(fields.size == 4 && fields[0] == "dav-contact-push-context-v1" &&
                fields[1] in setOf("live", "deleted"))
            return DavDeviceContactPushContext(
                DavDeviceContactCandidate.decode(fields[2]), fields[1] == "deleted",
                fields[3].ifEmpty { null }?.let(DavDeviceContactBaseline::decode)
            ).also(DavDeviceContactPushContext::validate)
        }
    }
}
