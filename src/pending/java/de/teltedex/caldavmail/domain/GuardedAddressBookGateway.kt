package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.Ref

/**
 * Delegates everything to gateway except put and delete, which run checkWrite through the checked
 * gateway calls.
 */
private class GuardedAddressBookGateway(
    private val gateway: AddressBookGateway,
    private val allowWrites: Boolean,
    private val repository: AddressBookRepository,
    private val source: AddressBookSource,
    private val beforeWrite: suspend (DavDeviceContactPushContext) -> Unit,
    private val beforeAbsentNativeWrite: suspend () -> Unit,
    private val mutationReleased: Ref.BooleanRef,
    private val onMutationReleased: () -> Unit,
    private val book: AddressBook,
    private val operationId: String,
    private val claim: DavDeviceContactRepositoryClaim,
) : AddressBookGateway by gateway {
    override suspend fun put(
        source: AddressBookSource,
        href: String,
        etag: String,
        vcard: String,
    ): CardDavContact {
        // The etag must match the claimed operation's expected remote version, so a stale write
        // fails before any request.
        require(etag == claim.operation.expectedRemoteVersion)
        return gateway.putChecked(source, href, etag, vcard, ::checkWrite)
    }

    override suspend fun delete(
        source: AddressBookSource,
        href: String,
        etag: String,
    ) {
        // An empty etag passes only when the claim also expects no remote version.
        require(etag == claim.operation.expectedRemoteVersion)
        gateway.deleteChecked(source, href, etag, ::checkWrite)
    }

    private suspend fun checkWrite() {
        var fresh =
            repository.refreshDavDeviceContactAuthority(
                source = source,
                enabled = allowWrites,
                book = book,
                operationId = operationId,
            )
        // Authority is refreshed even when writes are disabled, then the write is refused.
        if (!allowWrites) {
            throw DavDeviceContactRepositoryUnconfirmed()
        }
        fresh =
            repository.refreshDavDeviceContactAuthority(
                source = source,
                enabled = allowWrites,
                book = book,
                operationId = operationId,
            )
        // With the review source absent, a full listing must hold neither the target href nor the
        // contact's UID.
        if (fresh.reference.reviewSourceAbsent) {
            // A deleted local resource record wins over the contact card; no match or several
            // matches gives null.
            val uid =
                repository.store.snapshot().records
                    .singleOrNull {
                        it.type == "local.contact.resource" &&
                            it.id == fresh.reference.contactId &&
                            it.deleted
                    }?.let { card ->
                        VCardDocument(
                            AddressBookRepository.fields(card.payload, 3)[2],
                        ).uid
                    }
                    ?: repository.store.snapshot().records
                        .singleOrNull {
                            it.type == "contact.card" && it.id == fresh.reference.contactId
                        }?.let { card ->
                            VCardDocument(
                                AddressBookRepository.fields(card.payload, 3)[2],
                            ).uid
                        }
            val href =
                if (fresh.reference.recovery) {
                    fresh.reference.recoveryHref
                } else {
                    // Throws unless exactly one mapping exists for the contact.
                    fresh.binding.mappings
                        .single { mapping ->
                            mapping.entityKey == fresh.reference.contactId
                        }.resourceId
                }
            val result = gateway.changes(source = source, token = null)
            require(
                result.full &&
                    result.cards.none { card ->
                        card.href == href ||
                            VCardDocument(card.vcard).validate().uid == uid
                    },
            ) {
                "contacts.source_conflict_changed"
            }
        }
        fresh =
            repository.refreshDavDeviceContactAuthority(
                source = source,
                enabled = allowWrites,
                book = book,
                operationId = operationId,
            )
        // Without a write context the contact is absent natively, so the absent-write hook runs instead.
        fresh.writeContext()?.let { context ->
            beforeWrite(context)
        } ?: beforeAbsentNativeWrite()
        repository
            .refreshDavDeviceContactAuthority(
                source = source,
                enabled = allowWrites,
                book = book,
                operationId = operationId,
            ).writeContext()
        // Reached only when every check and hook succeeded; any throw leaves the flag false.
        mutationReleased.element = true
        onMutationReleased()
    }
}
