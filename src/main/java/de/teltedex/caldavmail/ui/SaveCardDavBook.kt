package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.vaultSyncRequests

/**
 * CardDAV-Buch speichern: Konto prüfen, Verbindung umhängen und/oder
 * umbenennen, erst danach bei geänderter Quelle neu synchronisieren.
 */
suspend fun saveCardDavBook(
    selection: BookSelection,
    source: AddressBookSource,
    name: String,
    cloud: MorgaCloudController
) {
    val repo = selection.repository
    val book = selection.book
    cloud.checkAccount(selection)
    // Aborts if the selected book no longer matches any stored book, so a stale selection is never
    // rewritten.
    check(repo.books().any { it == book }) { "contacts.detach_book_changed" }
    // An unchanged source keeps the existing book; otherwise the returned book is the one renamed
    // and refreshed.
    val target = if (source == book.source) book else repo.updateCardDavConnection(book, source)
    if (name != target.name) repo.rename(target, name)
    vaultSyncRequests.tryEmit(Unit)
    // Neu synchronisieren erst nach dem Speichern.
    if (source != book.source) repo.refresh(target)
    // Contact origins are synced only for synchronized books, after the refresh above.
    if (target.synchronized) cloud.syncContactOriginsIfUnlocked(repo)
}
