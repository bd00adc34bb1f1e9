package de.teltedex.caldavmail.domain

internal const val CONTACT_CARDDAV_ORIGIN_TYPE = "contact.carddav-origin"

/**
 * CardDAV collection URLs can differ lexically while naming the same remote
 * book, for example by default-HTTPS port spelling, host case, or a trailing
 * path slash. Keep this deliberately narrow: it is not discovery and must not
 * treat a suffix or a spelling mismatch as equivalence.
 */
internal fun cardDavCollectionIdentity(url: String): String {
    // Only HTTPS URLs with a non-empty authority match; user info, whitespace and a fragment are
    // rejected rather than stripped.
    val parsed = Regex("(?i)^https://([^/?#@\\s]+)(/[^#\\s]*)?$")
        .matchEntire(url.trim()) ?: throw IllegalArgumentException("Required value was null.")
    // Only the default port is dropped, so "Host:443" and "host" agree while ":8443" stays
    // distinct.
    val authority = parsed.groupValues[1].lowercase().removeSuffix(":443")
    // Trailing slashes are trimmed from the path alone, so "/books/" and "/books" match but the
    // query is kept verbatim.
    val path = parsed.groupValues[2].substringBefore('?').trimEnd('/')
    val query = parsed.groupValues[2].substringAfter('?', "")
        .takeIf { it.isNotEmpty() }?.let { "?$it" }.orEmpty()
    return "https://$authority$path$query"
}

// SIM cards and the local "phone" source are not external accounts.
internal val DeviceContactSource.hasExternalAccount: Boolean
    get() = !isSim && key != "phone"

/**
 * Only enabled, undeleted origin records count; the local payload and a live conflict copy may
 * each yield an origin, and equal decoded origins collapse into one.
 */
internal fun List<CollectionRecord>.cardDavOrigins(): List<ContactCardDavOrigin> =
    this
        .asSequence()
        .filter { it.type == CONTACT_CARDDAV_ORIGIN_TYPE && it.enabled && !it.deleted }
        .flatMap { record ->
            // A deleted conflict copy contributes no origin.
            val remote = record.conflict?.takeIf { !it.deleted }
            sequenceOf(record.payload, remote?.payload.orEmpty())
        }
        .filter { it.isNotEmpty() }
        .map(ContactCardDavOrigin::decode)
        .distinct()
        .toList()

internal fun addressBookProvenance(
    kind: String,
    hasBoundSource: Boolean,
    hasDirectOrigin: Boolean,
): AddressBookProvenance {
    // Any other kind throws IllegalArgumentException instead of defaulting.
    require(
        kind == "book-v1" ||
            kind == "book-carddav-publication-v1" ||
            kind == "book-carddav-paused-v1",
    )
    // Both publication kinds, active or paused, are read-only; only "book-v1" is editable.
    val readOnly = kind != "book-v1"
    return AddressBookProvenance(
        addressBookInventoryOrigin(
            hasBoundSource,
            readOnly || (!hasBoundSource && hasDirectOrigin),
        ),
        readOnly || (!hasBoundSource && hasDirectOrigin),
        kind == "book-carddav-publication-v1",
    )
}

/**
 * A bound source or a read-only publication is reported as "external"; everything else is "morga".
 */
internal fun addressBookInventoryOrigin(
    hasBoundSource: Boolean,
    readOnlyPublication: Boolean,
): String =
    if (hasBoundSource) "external"
    else if (readOnlyPublication) "external"
    else "morga"
