/*
 * Keeps one address book repository per scope in a shared map, created lazily and shared by all
 * later callers of that scope. Each repository's store bumps addressBookRevision on every change
 * it reports.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

const val ADDRESS_BOOK_TYPE = "contact.addressbook"
const val CONTACT_TYPE = "contact.card"

private const val SOURCE_TYPE = "local.contact.source"
private const val PENDING_BOOK_SYNC_TYPE = "local.contact.pending-sync"
private const val SOURCE_CONFLICT_TYPE = "local.contact.conflict"
private const val RESOURCE_TYPE = "local.contact.resource"
private const val SOURCE_SYNC_MIGRATION_TYPE = "local.contact.source-sync-migration"
private const val DEFAULT_BOOK_MARKER = "local.contact.default-book"

/**
 * Keeps only the given records that don't equal the single existing record with the same type and
 * id.
 */
private fun List<CollectionRecord>.changedContactRecords(vararg next: CollectionRecord) =
    next.filter { edit -> singleOrNull { it.type == edit.type && it.id == edit.id } != edit }

fun AddressBookSource.vaultCardDavIdentity() = cardDavCollectionIdentity(url) to username

fun AddressBookSource.publicationId() = importedVCardUid(
    CollectionFields.encode(*arrayOf("carddav-publication", cardDavCollectionIdentity(url), username)),
).removePrefix("urn:uuid:")

/**
 * Books without a source get 4.0; sourced books use their preferred version, else 3.0.
 */
internal fun AddressBookSource?.newContactVCardVersion() =
    if (this != null) preferredVCardVersion ?: "3.0" else "4.0"

internal fun VCardDocument.mailContactAddresses() =
    values("EMAIL").mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }.toSet()

private val addressBookRepositories = MutableStateFlow(emptyMap<String, AddressBookRepository>())
val addressBookRevision = MutableStateFlow(0L)

fun defaultAddressBookRepository(scope: String = "local"): AddressBookRepository {
    // The scope becomes part of the store name, so it is "local" or 1 to 64 letters, digits or
    // hyphens.
    require(scope == "local" || Regex("[a-zA-Z0-9-]{1,64}").matches(scope))
    while (true) {
        val current = addressBookRepositories.value
        current[scope]?.let { return it }
        val next = AddressBookRepository(
            scope,
            EncryptedCollectionStore(platformSecureTextStorage(), "addressbooks-v1-$scope") {
                addressBookRevision.update { it + 1 }
            },
        )
        // If another caller changed the map first, the loop rereads it and returns any repository
        // already stored for this scope.
        if (addressBookRepositories.compareAndSet(current, current + (scope to next))) return next
    }
}
