/*
 * Adapts a blocking CardDAV client to the suspend gateway interface by running every call on an
 * injected dispatcher, IO by default, and copying the client's result objects into domain types.
 * Each call takes its URL and credentials from the AddressBookSource it is given, so the gateway
 * holds no per-book state. Writes go through putChecked or deleteChecked, which run a caller hook
 * and then check for cancellation before any request is sent; plain put and delete pass an empty
 * hook. The client's precondition errors, and for put its read-back error, are rethrown as domain
 * exceptions.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CardDavClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * JVM/Desktop implementation of [AddressBookGateway] backed by [CardDavClient].
 */
class JvmAddressBookGateway(
    private val client: CardDavClient = CardDavClient(),
    /** Network calls are blocking: never run them on the caller's
     *  dispatcher. */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AddressBookGateway {

    override suspend fun discover(source: AddressBookSource): List<CardDavBook> =
        withContext(dispatcher) {
            // Each book is copied field by field; the client's vCardVersions becomes
            // supportedVCardVersions.
            client.discover(source.url, source.username, source.password).map {
                CardDavBook(url = it.url, name = it.name, writable = it.writable,
                    preferredVCardVersion = it.preferredVCardVersion,
                    supportedVCardVersions = it.vCardVersions)
            }
        }

    override suspend fun read(source: AddressBookSource): List<CardDavContact> =
        withContext(dispatcher) {
            client.read(source.url, source.username, source.password).map {
                CardDavContact(href = it.href, etag = it.etag, vcard = it.vcard)
            }
        }

    override suspend fun readOriginal(
        source: AddressBookSource,
        href: String,
    ): CardDavContact = withContext(dispatcher) {
        // Fetches one card by its href within the book at source.url, using the same credentials
        // as the other calls.
        client.get(source.url, href, source.username, source.password)
            .let { CardDavContact(it.href, it.etag, it.vcard) }
    }

    /**
     * A null token asks for changes from scratch; full tells the caller whether the result
     * replaces local state rather than patching it.
     */
    override suspend fun changes(source: AddressBookSource, token: String?): CardDavChanges =
        withContext(dispatcher) {
            // The token is passed in unchanged, and the returned removed list, new token and full
            // flag are copied exactly as the client gives them.
            val r = client.changes(source.url, source.username, source.password, token)
            CardDavChanges(
                cards = r.cards.map { CardDavContact(it.href, it.etag, it.vcard) },
                removed = r.removed,
                token = r.token,
                full = r.full,
            )
        }

    override suspend fun put(
        source: AddressBookSource,
        href: String,
        etag: String,
        vcard: String,
    ): CardDavContact = putChecked(source, href, etag, vcard) {}

    override suspend fun putChecked(
        source: AddressBookSource,
        href: String,
        etag: String,
        vcard: String,
        beforeWrite: suspend () -> Unit,
    ): CardDavContact = withContext(dispatcher) {
        // The hook runs on the dispatcher after the switch; if the job is cancelled while it runs,
        // ensureActive throws CancellationException and no request is sent.
        beforeWrite()
        currentCoroutineContext().ensureActive()
        try {
            client.put(source.url, href, etag, vcard, source.username, source.password)
                .let { CardDavContact(it.href, it.etag, it.vcard) }
        } catch (e: CardDavClient.PreconditionFailed) {
            // The client exception is kept as the wrapped cause, so callers only need to catch the
            // domain type.
            throw CardDavPreconditionFailed(e)
        } catch (e: CardDavClient.WriteReadBackMissing) {
            throw CardDavWriteReadBackMissing(e)
        }
    }

    override suspend fun delete(source: AddressBookSource, href: String, etag: String) =
        deleteChecked(source, href, etag) {}

    override suspend fun deleteChecked(
        source: AddressBookSource,
        href: String,
        etag: String,
        beforeWrite: suspend () -> Unit,
    ): Unit = withContext(dispatcher) {
        // Same order as putChecked: hook first, then the cancellation check, then the request.
        beforeWrite()
        currentCoroutineContext().ensureActive()
        try {
            client.delete(source.url, href, etag, source.username, source.password)
        } catch (e: CardDavClient.PreconditionFailed) {
            // Only precondition failures are translated here; any other client exception
            // propagates unchanged.
            throw CardDavPreconditionFailed(e)
        }
    }
}
