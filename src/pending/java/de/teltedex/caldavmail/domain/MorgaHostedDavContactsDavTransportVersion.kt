/*
 * Holds a contacts collection for the Morga address book, with optional DAV access, and validates
 * its setup. The public constructor always supplies a transport, both endpoint URLs and a request
 * factory. The private one supplies none of them. Both reach the primary constructor, whose checks
 * reject any partial combination.
 */
package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts private constructor(
    private val collection: MorgaOwnedCollection,
    private val cleartextNamespace: String,
    private val maxBytes: Int,
    private val repository: AddressBookRepository,
    private val dav: DavTransport?,
    endpointUrl: String?,
    homeUrl: String?,
    davRequestFactory: DavRequestFactory?,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    init {
        // A transport is allowed exactly when both the collection URL and the home URL are
        // present.
        require((dav == null) == (endpointUrl == null || homeUrl == null)) { "Morga DAV endpoints are incomplete." }
        // The request factory must be present exactly when the collection URL is.
        require((endpointUrl == null) == (davRequestFactory == null)) { "Morga DAV endpoints are incomplete." }
        require("/" !in collection.id && collection.keyEpoch > 0) { "Morga DAV collection is malformed." }
        // The collection's maxResource may not exceed maxBytes; for example, 5000 against a
        // maxBytes of 4096 fails.
        require(collection.kind == "contacts" && cleartextNamespace == collection.cleartextNamespace && maxBytes > 0 && collection.maxResource <= maxBytes) { "Morga DAV collection limits are invalid." }
    }

    /**
     * Maps endpoints.collectionUrl to endpointUrl, so this path always passes all three DAV
     * checks.
     */
    constructor(
        collection: MorgaOwnedCollection,
        cleartextNamespace: String,
        maxBytes: Int,
        repository: AddressBookRepository,
        dav: DavTransport,
        endpoints: MorgaDavEndpoints,
        davRequestFactory: DavRequestFactory,
        commit: suspend (suspend () -> Unit) -> Unit,
        guard: suspend () -> Unit
    ) : this(
        collection,
        cleartextNamespace,
        maxBytes,
        repository,
        dav,
        endpoints.collectionUrl,
        endpoints.homeUrl,
        davRequestFactory,
        commit,
        guard
    )

    /**
     * Passes null for every DAV argument, leaving an instance with no transport.
     */
    private constructor(
        collection: MorgaOwnedCollection,
        cleartextNamespace: String,
        maxBytes: Int,
        repository: AddressBookRepository,
        commit: suspend (suspend () -> Unit) -> Unit,
        guard: suspend () -> Unit
    ) : this(
        collection,
        cleartextNamespace,
        maxBytes,
        repository,
        null,
        null,
        null,
        null,
        commit,
        guard
    )

}
