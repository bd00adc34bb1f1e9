/*
 * Binds a device contact setup to a repository scope, an address book id and a username, stored as
 * a versioned CollectionFields string. Both encode and decode run validate, so the only values
 * that pass are scope "local", a non-blank book id and a single-line username of at most 1024
 * characters.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactSetup(
    val repositoryScope: String,
    val bookId: String,
    val username: String
) {
    fun validate() {
        require(
            repositoryScope == "local" &&
            bookId.isNotBlank() &&
            username.length <= 1024 && username.none { it == '\r' || it == '\n' }
        )
    }

    fun encode(): String {
        validate()
        return CollectionFields.encode("dav-contact-setup-v1", repositoryScope, bookId, username)
    }

    /**
     * Returns false when the book has no source. Collection URLs are compared through
     * cardDavCollectionIdentity rather than as raw strings.
     */
    fun matches(source: DavDeviceSource, scope: String, book: AddressBook): Boolean =
        repositoryScope == scope && bookId == book.id &&
            book.source?.let {
                it.username == username &&
                    cardDavCollectionIdentity(it.url) == cardDavCollectionIdentity(source.collectionId)
            } == true

    companion object {
        fun decode(raw: String): DavDeviceContactSetup {
            val f = CollectionFields.decode(raw)
            require(f.size == 4 && f[0] == "dav-contact-setup-v1")
            return DavDeviceContactSetup(f[1], f[2], f[3]).also(DavDeviceContactSetup::validate)
        }
    }
}
