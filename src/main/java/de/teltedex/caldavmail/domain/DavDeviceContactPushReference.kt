/*
 * Models one pending contact-card change for an address-book device source, identified by scope,
 * book, contact and username. It records the expected and proposed card digests plus optional
 * native, review, photo and recovery data. validate enforces which combinations of those parts may
 * occur together. encode validates first, then writes a tagged field list whose tag, v1 to v9,
 * depends on which parts are present. decode picks the layout from the tag and field count, then
 * validates again, so only consistent values survive a round trip.
 */
package de.teltedex.caldavmail.domain

/**
 * The code treats the literal "deleted" in proposedCardDigest as a deletion, and an empty
 * expectedCardDigest as a card that did not exist before.
 */
data class DavDeviceContactPushReference(
    val source: DavDeviceSource,
    val repositoryScope: String,
    val bookId: String,
    val contactId: String,
    val username: String,
    val expectedCardDigest: String,
    val proposedCardDigest: String,
    val nativeContext: DavDeviceContactPushContext? = null,
    val nativeDerivationPhotoDigest: String? = null,
    val sourceEditor: Boolean = false,
    val previousSourcePhotoDigest: String = "",
    val reviewMappingDigest: String = "",
    val reviewSourceAbsent: Boolean = false,
    val recovery: Boolean = false,
    val recoveryHref: String = "",
    val missingNative: DavDeviceContactMissingNative? = null,
) {
    val sourceOnly: Boolean
        get() = sourceEditor && nativeContext == null
    /**
     * Example: sourceEditor true, nativeContext null, expected "" and proposed "ab12" gives true;
     * the same with proposed "deleted" gives false.
     */
    val sourceCreate: Boolean
        get() = sourceOnly && expectedCardDigest.isEmpty() && proposedCardDigest != "deleted"

    /**
     * Throws IllegalArgumentException on the first broken rule and returns nothing otherwise;
     * encode and decode both depend on it.
     */
    fun validate() {
        source.validate()
        require(source.kind == DavDeviceKind.ADDRESS_BOOK)
        require(repositoryScope.isNotBlank() && bookId.isNotBlank() && contactId.isNotBlank())
        // A change must alter the digest: expected "x1" with proposed "x1" is rejected, and so is
        // a blank proposal.
        require(proposedCardDigest.isNotBlank() && proposedCardDigest != expectedCardDigest)
        nativeContext?.validate()
        // Recovery values are checked by these rules alone and then return early, so the
        // non-recovery checks below, including the ban on missingNative, do not apply to them.
        if (recovery) {
            require(
                sourceEditor &&
                    nativeDerivationPhotoDigest == null &&
                    recoveryHref.isNotBlank(),
            )
            // The absence flag must mirror the expected digest: expected "" requires true, and any
            // non-empty expected digest requires false.
            require(reviewSourceAbsent == expectedCardDigest.isEmpty())
            // A non-empty digest here must be exactly 64 lowercase hex characters; uppercase or 63
            // characters fail.
            require(
                reviewMappingDigest.isEmpty() ||
                    reviewMappingDigest.matches(Regex("[0-9a-f]{64}")),
            )
            require(
                previousSourcePhotoDigest.isEmpty() ||
                    previousSourcePhotoDigest.matches(Regex("[0-9a-f]{64}")),
            )
            // The encoded string is discarded, so only whether encode throws matters here; a
            // missing-native record also forbids a native context and needs a review mapping
            // digest.
            missingNative?.let {
                it.encode()
                require(nativeContext == null && reviewMappingDigest.isNotEmpty())
            }
            return
        }
        // Outside recovery there is never a missing-native part, so the v9 layout only arises for
        // recovery values.
        require(missingNative == null)
        // A reviewed absent source needs a mapping digest and a live native context, and the
        // change must be a create rather than a deletion.
        if (reviewSourceAbsent) {
            require(
                reviewMappingDigest.isNotEmpty() &&
                    nativeContext != null &&
                    !nativeContext.deleted &&
                    expectedCardDigest.isEmpty() &&
                    proposedCardDigest != "deleted",
            )
        }
        // A review mapping applies only to source-editor changes of an existing card, never to
        // creates.
        if (reviewMappingDigest.isNotEmpty()) {
            require(sourceEditor && !sourceCreate)
            require(reviewMappingDigest.matches(Regex("[0-9a-f]{64}")))
        }
        // The derivation photo digest may be empty or 64 hex characters, and it needs a native
        // context that is not deleted.
        nativeDerivationPhotoDigest?.let { photo ->
            require(nativeContext != null && !nativeContext.deleted)
            require(photo.isEmpty() || photo.matches(Regex("[0-9a-f]{64}")))
        }
        // Source-editor changes fall into three cases: create, reviewed change, or plain edit. All
        // three forbid a derivation photo digest.
        if (sourceEditor) {
            require(nativeDerivationPhotoDigest == null)
            if (sourceCreate) {
                require(
                    expectedCardDigest.isEmpty() &&
                        proposedCardDigest != "deleted" &&
                        previousSourcePhotoDigest.isEmpty(),
                )
            } else if (reviewMappingDigest.isNotEmpty()) {
                // A reviewed change may refer to a deleted native context only when the change
                // itself is a deletion.
                require(
                    nativeContext != null &&
                        (!nativeContext.deleted || proposedCardDigest == "deleted"),
                )
                require(
                    if (reviewSourceAbsent) {
                        expectedCardDigest.isEmpty()
                    } else {
                        expectedCardDigest.isNotEmpty()
                    },
                )
            } else {
                require(
                    nativeContext != null &&
                        !nativeContext.deleted &&
                        expectedCardDigest.isNotEmpty(),
                )
            }
            require(
                previousSourcePhotoDigest.isEmpty() ||
                    previousSourcePhotoDigest.matches(Regex("[0-9a-f]{64}")),
            )
        } else {
            // For changes that are not from the source editor, a deleted native context and a
            // "deleted" proposal must go together.
            nativeContext?.let {
                require(it.deleted == (proposedCardDigest == "deleted"))
            }
        }
    }

    // The format version is chosen by which optional parts this reference carries.
    fun encode(): String {
        // Validating first means an inconsistent value can never be written out.
        validate()
        // Precedence is missingNative (v9), recovery (v8), sourceCreate (v5), sourceEditor
        // (v4/v6/v7), derivation photo (v3), no native context (v1), and otherwise v2. v9 writes
        // an empty native slot because validate requires that context to be null.
        return missingNative?.let {
            CollectionFields.encode(
                "dav-device-contact-push-v9",
                source.encode(), repositoryScope, bookId, contactId, username,
                expectedCardDigest, proposedCardDigest, "",
                previousSourcePhotoDigest, reviewMappingDigest,
                reviewSourceAbsent.toString(), recoveryHref, it.encode(),
            )
        } ?: if (recovery) {
            CollectionFields.encode(
                "dav-device-contact-push-v8",
                source.encode(), repositoryScope, bookId, contactId, username,
                expectedCardDigest, proposedCardDigest,
                nativeContext?.encode().orEmpty(),
                previousSourcePhotoDigest, reviewMappingDigest,
                reviewSourceAbsent.toString(), recoveryHref,
            )
        } else if (sourceCreate) {
            CollectionFields.encode(
                "dav-device-contact-push-v5",
                source.encode(), repositoryScope, bookId, contactId,
                username, expectedCardDigest, proposedCardDigest,
            )
        } else if (sourceEditor) {
            // Example: a live native context with no mapping gives v4 with 10 fields, and adding a
            // mapping gives v6 with 11. An absent source or a deleted context gives v7 with 12
            // fields.
            val version = when {
                reviewSourceAbsent -> "dav-device-contact-push-v7"
                nativeContext?.deleted == true -> "dav-device-contact-push-v7"
                reviewMappingDigest.isEmpty() -> "dav-device-contact-push-v4"
                else -> "dav-device-contact-push-v6"
            }
            val base = listOf(
                version,
                source.encode(), repositoryScope, bookId, contactId,
                username, expectedCardDigest, proposedCardDigest,
                requireNotNull(nativeContext).encode(),
                previousSourcePhotoDigest,
            )
            // v7 always appends the mapping digest and the flag. v4 is only chosen when the
            // mapping is empty, so it keeps the 10 base fields, while v6 appends its non-empty
            // mapping.
            val fields = when (version) {
                "dav-device-contact-push-v7" ->
                    base + listOf(
                        reviewMappingDigest,
                        reviewSourceAbsent.toString(),
                    )
                else ->
                    if (reviewMappingDigest.isEmpty()) base
                    else base + reviewMappingDigest
            }
            CollectionFields.encode(
                *fields.toTypedArray(),
            )
        } else if (nativeDerivationPhotoDigest != null) CollectionFields.encode(
            "dav-device-contact-push-v3",
            source.encode(), repositoryScope, bookId, contactId,
            username, expectedCardDigest, proposedCardDigest,
            requireNotNull(nativeContext).encode(), nativeDerivationPhotoDigest,
        ) else if (nativeContext == null) CollectionFields.encode(
            "dav-device-contact-push-v1",
            source.encode(), repositoryScope, bookId, contactId,
            username, expectedCardDigest, proposedCardDigest,
        ) else CollectionFields.encode(
            "dav-device-contact-push-v2",
            source.encode(), repositoryScope, bookId, contactId,
            username, expectedCardDigest, proposedCardDigest,
            nativeContext.encode(),
        )
    }

    /**
     * True only when scope, book id, source username and normalized collection identity all agree;
     * a book with no source compares null to true and yields false.
     */
    fun matches(scope: String, book: AddressBook): Boolean =
        repositoryScope == scope &&
            bookId == book.id &&
            book.source?.let {
                it.username == username &&
                    cardDavCollectionIdentity(it.url) ==
                    cardDavCollectionIdentity(source.collectionId)
            } == true

    companion object {
        fun decode(raw: String): DavDeviceContactPushReference {
            // Every branch below keys on both the tag in field 0 and the exact field count.
            val f = CollectionFields.decode(contactOperationPayload(raw))
            val decoded = when {
                // v9 needs exactly 14 fields and always restores sourceEditor and recovery as
                // true, since encode writes v9 only for recovery values.
                f.size == 14 && f[0] == "dav-device-contact-push-v9" ->
                    DavDeviceContactPushReference(
                        source = DavDeviceSource.decode(f[1]),
                        repositoryScope = f[2], bookId = f[3],
                        contactId = f[4], username = f[5],
                        expectedCardDigest = f[6],
                        proposedCardDigest = f[7],
                        nativeContext = f[8].takeIf {
                            // An empty field 8 means no native context rather than an attempt to
                            // decode "".
                            it.isNotEmpty()
                        }?.let(DavDeviceContactPushContext::decode),
                        sourceEditor = true,
                        previousSourcePhotoDigest = f[9],
                        reviewMappingDigest = f[10],
                        reviewSourceAbsent =
                            f[11].toBooleanStrict(),
                        recovery = true, recoveryHref = f[12],
                        missingNative =
                            DavDeviceContactMissingNative.decode(
                                f[13],
                            ),
                    ).also {
                        // The decoded value must encode back to exactly the same payload.
                        require(it.encode() == contactOperationPayload(raw))
                    }
                // Accepted counts are 8 for v1 and v5, 9 for v2, 10 for v3 and v4, 11 for v6, 12
                // for v7 and 13 for v8; a known tag with any other count falls to the error
                // branch.
                f.size == 8 &&
                    f[0] in setOf(
                        "dav-device-contact-push-v1",
                        "dav-device-contact-push-v5",
                    ) ||
                    f.size == 9 &&
                    f[0] == "dav-device-contact-push-v2" ||
                    f.size == 10 &&
                    f[0] in setOf(
                        "dav-device-contact-push-v3",
                        "dav-device-contact-push-v4",
                    ) ||
                    f.size == 11 &&
                    f[0] == "dav-device-contact-push-v6" ||
                    f.size == 12 &&
                    f[0] == "dav-device-contact-push-v7" ||
                    f.size == 13 &&
                    f[0] == "dav-device-contact-push-v8" ->
                    DavDeviceContactPushReference(
                        source = DavDeviceSource.decode(f[1]),
                        repositoryScope = f[2], bookId = f[3],
                        contactId = f[4], username = f[5],
                        expectedCardDigest = f[6],
                        proposedCardDigest = f[7],
                        nativeContext = f.getOrNull(8)?.takeIf {
                            // Layouts shorter than 9 fields yield null here through getOrNull, as
                            // v1 and v5 do.
                            it.isNotEmpty()
                        }?.let(DavDeviceContactPushContext::decode),
                        nativeDerivationPhotoDigest = f.getOrNull(9)
                            ?.takeIf {
                                // Field 9 is the derivation photo only for v3. In v4, v6, v7 and
                                // v8 the same slot holds the previous source photo, and v1, v2 and
                                // v5 have no field 9, so the result is null.
                                f[0] !in setOf(
                                    "dav-device-contact-push-v4",
                                    "dav-device-contact-push-v6",
                                    "dav-device-contact-push-v7",
                                    "dav-device-contact-push-v8",
                                )
                            },
                        sourceEditor = f[0] in setOf(
                            "dav-device-contact-push-v4",
                            "dav-device-contact-push-v5",
                            "dav-device-contact-push-v6",
                            "dav-device-contact-push-v7",
                            "dav-device-contact-push-v8",
                        ),
                        previousSourcePhotoDigest =
                            if (f[0] in setOf(
                                    "dav-device-contact-push-v4",
                                    "dav-device-contact-push-v6",
                                    "dav-device-contact-push-v7",
                                    "dav-device-contact-push-v8",
                                )
                            ) f[9] else "",
                        reviewMappingDigest =
                            f.getOrNull(10).orEmpty(),
                        reviewSourceAbsent =
                            f.getOrNull(11)?.toBooleanStrict()
                                ?: false,
                        recovery =
                            f[0] ==
                                "dav-device-contact-push-v8",
                        recoveryHref =
                            f.getOrNull(12).orEmpty(),
                    ).apply(DavDeviceContactPushReference::validate)
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            // The returned value has passed validation, either directly or through the v9
            // re-encode check.
            return decoded
        }
    }
}
