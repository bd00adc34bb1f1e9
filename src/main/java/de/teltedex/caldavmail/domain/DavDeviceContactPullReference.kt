/*
 * Carries what is needed to apply one pulled remote contact to a local address book, and turns it
 * into a versioned field string and back. encode checks a web of invariants between the flags,
 * digests and before context. It then picks one of six version tags by precedence and appends only
 * that version's trailing fields. decode reads the 22-field v6 layout by position, or else one of
 * the shorter layouts, filling flags those layouts do not store with defaults. Each decoded value
 * is run through encode again, so a payload that breaks an invariant is refused on read as well as
 * on write.
 */
package de.teltedex.caldavmail.domain

/** Encodable reference to a pulled contact, restored again through [decode]. */
data class DavDeviceContactPullReference(
    val source: DavDeviceSource,
    val repositoryScope: String,
    val bookId: String,
    val username: String,
    val contactId: String,
    val href: String,
    val remoteVersion: String,
    val targetDigest: String,
    val previousMappingDigest: String,
    val previousCardDigest: String,
    val before: DavDeviceContactPushContext?,
    val previousPhotoDigest: String = "",
    val sourceCreateOperationId: String = "",
    val reviewedNative: Boolean = false,
    val agreedDeletion: Boolean = false,
    val previousSourceDeleted: Boolean = false,
    val recovery: Boolean = false,
    val noSourceResource: Boolean = false,
    val localDiscard: Boolean = false,
    val storedDeleted: Boolean = false,
    val missingNative: DavDeviceContactMissingNative? = null
) {
    /**
     * Any failed invariant throws IllegalArgumentException through require, and no string is
     * returned.
     */
    fun encode(): String {
        source.validate()
        before?.validate()
        // Only local address-book sources can be encoded, and blank book or contact ids are
        // refused.
        require(source.kind == DavDeviceKind.ADDRESS_BOOK && repositoryScope == "local" &&
            bookId.isNotBlank() && contactId.isNotBlank()
        )
        // A "deleted" target and an empty remoteVersion must go together: "deleted" with ""
        // passes, but "deleted" with a version, or a real digest with "", fails.
        require(href.isNotBlank() && targetDigest.isNotBlank() &&
            (targetDigest == "deleted") ==
            remoteVersion.isEmpty())
        // The encoded park string is not kept here; it only gates the checks below, and
        // missingNative is encoded again for the trailing fields.
        missingNative?.encode()?.also {
            // A park stands in for the before context, so it needs a previous mapping digest and
            // reviewedNative, and rules out agreedDeletion and noSourceResource.
            require(before == null && previousMappingDigest.isNotEmpty() &&
                reviewedNative && !agreedDeletion && !noSourceResource
            )
        }
        // Recovery entries skip the usual pairing of before with previousMappingDigest and apply
        // their own rules instead.
        if (recovery) {
            require(sourceCreateOperationId.isEmpty() && reviewedNative && !agreedDeletion)
            // In recovery, localDiscard requires that there is no before context and that the
            // target is deleted.
            require(
                !localDiscard || before == null && targetDigest ==
                    "deleted"
            )
            require(!noSourceResource || targetDigest ==
                "deleted" && previousMappingDigest.isEmpty())
            // A previous mapping must be backed by a before context or a park.
            require(previousMappingDigest.isEmpty() || before != null || missingNative != null)
        } else if (missingNative == null) {
            // Outside recovery and parks, before and previousMappingDigest are either both present
            // or both absent.
            require((before == null) == previousMappingDigest.isEmpty())
        }
        // A before context that is already marked deleted needs either reviewedNative or
        // agreedDeletion.
        require(before?.deleted != true || reviewedNative || agreedDeletion)
        if (agreedDeletion) {
            // Agreed deletion excludes reviewedNative and is allowed only when both the before
            // context and the target are deleted.
            require(before?.deleted == true &&
                targetDigest == "deleted" && !reviewedNative
            )
        }
        require(!previousSourceDeleted || (before != null || missingNative != null) &&
            (reviewedNative || agreedDeletion))
        // A deleted target needs a before context, unless the entry is a local discard.
        require(targetDigest != "deleted" || before != null ||
            localDiscard)
        // The photo digest must be empty or exactly 64 lowercase hex characters, so uppercase
        // fails the regex.
        require(previousPhotoDigest.isEmpty() || Regex("[0-9a-f]{64}").matches(previousPhotoDigest))
        // reviewedNative needs a before context, recovery or a park. It can be combined with a
        // sourceCreateOperationId only when a park is present.
        require(!reviewedNative || (before != null || recovery || missingNative != null) &&
            (sourceCreateOperationId.isEmpty() || missingNative != null))
        // A source-create id requires that there is no before context, plus either a park or a
        // previousCardDigest equal to a live targetDigest.
        require(sourceCreateOperationId.isEmpty() || before == null &&
            (missingNative != null || previousCardDigest == targetDigest &&
                targetDigest != "deleted")
        )
        // The first matching branch wins: a reviewed entry whose before context is deleted gets
        // v4, not v3, and a park gets v6 even when recovery is set.
        val version = when {
            missingNative != null -> "dav-contact-pull-v6"
            recovery -> "dav-contact-pull-v5"
            agreedDeletion || previousSourceDeleted -> "dav-contact-pull-v4"
            before?.deleted == true -> "dav-contact-pull-v4"
            reviewedNative -> "dav-contact-pull-v3"
            sourceCreateOperationId.isEmpty() -> "dav-contact-pull-v1"
            else -> "dav-contact-pull-v2"
        }
        // Missing native parks use V6, recovery uses V5.
        // The other versions keep their own trailing field layout.
        return CollectionFields.encode(
            version, source.encode(), repositoryScope, bookId, username, contactId,
            href, remoteVersion, targetDigest, previousMappingDigest, previousCardDigest,
            before?.encode().orEmpty(), previousPhotoDigest,
            *when {
                // Nine trailing fields give 22 in total, in the order decode reads them.
                missingNative != null -> arrayOf(
                    reviewedNative.toString(), agreedDeletion.toString(),
                    previousSourceDeleted.toString(),
                    noSourceResource.toString(), localDiscard.toString(),
                    storedDeleted.toString(), recovery.toString(),
                    sourceCreateOperationId, missingNative.encode())
                // Six trailing flags give 19 fields in total.
                recovery -> arrayOf(reviewedNative.toString(), agreedDeletion.toString(),
                    previousSourceDeleted.toString(), noSourceResource.toString(),
                    localDiscard.toString(), storedDeleted.toString())
                // Three flags give 16 fields; noSourceResource, localDiscard and storedDeleted are
                // not written.
                version == "dav-contact-pull-v4" -> arrayOf(reviewedNative.toString(),
                    agreedDeletion.toString(), previousSourceDeleted.toString())
                // v1 ends at 13 fields, and v3 also lands here because its tag already implies
                // reviewedNative. v2 adds one field, for 14 in total.
                sourceCreateOperationId.isEmpty() -> emptyArray()
                else -> arrayOf(sourceCreateOperationId)
            }
        )
    }
    companion object {
        fun decode(raw: String): DavDeviceContactPullReference {
            // The v6 layout is tried first because its flags sit at different positions from those
            // of v5.
            val values = CollectionFields.decode(contactOperationPayload(raw))
            // A 22-field list with any other tag falls through to the legacy check and fails
            // there.
            if (values.size == 22 && values[0] == "dav-contact-pull-v6") {
                // recovery is read from index 19, after the three flags that v5 keeps at 16 to 18.
                // The round trip must rebuild the payload exactly, so any text that encode would
                // not write identically is refused.
                return DavDeviceContactPullReference(
                    source = DavDeviceSource.decode(values[1]),
                    repositoryScope = values[2],
                    bookId = values[3],
                    username = values[4],
                    contactId = values[5],
                    href = values[6],
                    remoteVersion = values[7],
                    targetDigest = values[8],
                    previousMappingDigest = values[9],
                    previousCardDigest = values[10],
                    before = values[11].takeIf(String::isNotEmpty)
                        ?.let(DavDeviceContactPushContext::decode),
                    previousPhotoDigest = values[12],
                    reviewedNative = values[13].toBooleanStrict(),
                    agreedDeletion = values[14].toBooleanStrict(),
                    previousSourceDeleted = values[15].toBooleanStrict(),
                    recovery = values[19].toBooleanStrict(),
                    noSourceResource = values[16].toBooleanStrict(),
                    localDiscard = values[17].toBooleanStrict(),
                    storedDeleted = values[18].toBooleanStrict(),
                    sourceCreateOperationId = values[20],
                    missingNative = DavDeviceContactMissingNative.decode(values[21])
                ).also { require(it.encode() == contactOperationPayload(raw)) }
            }
            // On the legacy path, the tag must match the field count exactly, so a v2 needs 14
            // fields and a v4 needs 16.
            val f = CollectionFields.decode(contactOperationPayload(raw))
            require(f.size == 13 && f[0] in setOf("dav-contact-pull-v1", "dav-contact-pull-v3") ||
                f.size == 14 && f[0] == "dav-contact-pull-v2" ||
                f.size == 16 && f[0] == "dav-contact-pull-v4" ||
                f.size == 19 && f[0] == "dav-contact-pull-v5")
            // Flags that a version does not store take fixed defaults. v3 implies reviewedNative,
            // and v1 to v4 get localDiscard true only when the target is deleted and before is
            // empty, which keeps the deleted-target rule satisfied. Unlike v6, only the checks in
            // encode are run again here; the text is not compared.
            return DavDeviceContactPullReference(
                source = DavDeviceSource.decode(f[1]), repositoryScope = f[2],
                bookId = f[3], username = f[4], contactId = f[5], href = f[6],
                remoteVersion = f[7], targetDigest = f[8], previousMappingDigest = f[9],
                previousCardDigest = f[10],
                before = f[11].takeIf(String::isNotEmpty)?.let(DavDeviceContactPushContext::decode),
                previousPhotoDigest = f[12],
                sourceCreateOperationId = if (f[0] == "dav-contact-pull-v2") f[13] else "",
                reviewedNative = if (f[0] in setOf("dav-contact-pull-v4", "dav-contact-pull-v5"))
                    f[13].toBooleanStrict() else f[0] == "dav-contact-pull-v3",
                agreedDeletion = if (f[0] in setOf("dav-contact-pull-v4", "dav-contact-pull-v5"))
                    f[14].toBooleanStrict() else false,
                previousSourceDeleted = if (f[0] in setOf("dav-contact-pull-v4", "dav-contact-pull-v5"))
                    f[15].toBooleanStrict() else false,
                recovery = f[0] == "dav-contact-pull-v5",
                noSourceResource = f.getOrElse(16) { "false" }.toBooleanStrict(),
                localDiscard = f.getOrElse(17) { (f[8] == "deleted" && f[11].isEmpty()).toString() }
                    .toBooleanStrict(),
                storedDeleted = f.getOrElse(18) { "false" }.toBooleanStrict()
            ).also(DavDeviceContactPullReference::encode)
        }
    }
}
