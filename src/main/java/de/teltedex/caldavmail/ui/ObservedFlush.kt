/*
 * Re-reads the server copy of each plan contact that needs a write, pairing its id with that copy
 * or null. Reads run concurrently in one scope, capped by the caller's semaphore, and awaitAll
 * keeps plan order.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.CardDavContact
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.VCardDocument
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

internal suspend fun observedFlush(
    prepared: ContactUpgradePlan,
    semaphore: Semaphore,
    reported: List<CardDavContact>,
    gateway: AddressBookGateway,
    book: AddressBook,
): List<Pair<String, CardDavContact?>> = coroutineScope {
    prepared.items
        .filter { it.needsWrite }
        .map { item ->
            async {
                val id = item.contact.id
                val updated = semaphore.withPermit {
                    try {
                        // Matching is by vCard UID: no match or several matches give null without
                        // any read, and a null book.source throws here, so it also yields null.
                        reported
                            .singleOrNull { VCardDocument(it.vcard).uid == item.contact.card.uid }
                            ?.let { match -> gateway.readOriginal(requireNotNull(book.source), match.href) }
                    } catch (error: CancellationException) {
                        // Rethrown so that cancelling the scope still stops the reads instead of
                        // being treated as a failed read.
                        throw error
                    } catch (_: Exception) {
                        // A failed read leaves this contact without an observed copy.
                        null
                    }
                }
                id to updated
            }
        }
        .awaitAll()
}
