package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import de.teltedex.caldavmail.domain.hiddenTarget
import de.teltedex.caldavmail.domain.vaultCardDavIdentity

// Writable books other than the collected mail addresses; when the source already has a
// direct book, that book and books with the same CardDAV identity are left out.
private fun migrationTargets(
    allBooks: List<BookSelection>,
    source: ContactSourceChoice,
): List<BookSelection> = allBooks.filter { target ->
    target.book.writable &&
        target.book.id != "collected-mail-addresses" &&
        source.direct?.let { direct ->
            direct.key == target.key ||
                direct.book.source?.let(::vaultCardDavIdentity) ==
                target.book.source?.let(::vaultCardDavIdentity)
        } != true
}

suspend fun verifyMigrationTarget(
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook?,
    source: ContactSourceChoice,
    target: BookSelection,
) {
    checkAccount(cloud, target)
    // The target must still be one of the allowed migration targets.
    if (target !in migrationTargets(allBooks, source)) {
        // Thrown as IllegalStateException carrying the message key.
        error("contacts.migration_target_changed")
    }
    val connection = target.book.source ?: return
    // The duplicate checks below apply only to an external-account source with no direct book; a
    // target without a connection also skips them.
    if (source.direct != null || !source.source.hasExternalAccount) return
    val collection = cardDavCollectionIdentity(connection.url)
    // Search the repositories of all listed books, the default one and the signed-in
    // user's one for a CardDAV origin of this source pointing at the same collection.
    val repositories = (allBooks.map(BookSelection::repository) +
        listOfNotNull(
            defaultAddressBookRepository(),
            cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository),
        )).distinct()
    // Compares collection identities rather than raw URLs, so different URLs for the same
    // collection still match.
    val duplicate = repositories.any { repository ->
        repository.contactCardDavOrigin(source.deviceKey, source.key)?.collection == collection
    }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    // Any missing step (no device, no mirror, no hidden target) yields false, so only a confirmed
    // matching collection counts as already mirrored.
    val alreadyMirrored = device
        ?.let { contactMirrors(it, listOf(source.source), repositories, hidden) }
        ?.firstOrNull()
        ?.let { mirror -> hiddenTarget(mirror, hidden) }
        ?.let { mirrorTarget -> cardDavCollectionIdentity(mirrorTarget.url) == collection } == true
    // Either match throws before any migration starts.
    if (duplicate || alreadyMirrored) throw DuplicateContactSync(target.book.name)
}
