package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import java.util.concurrent.CancellationException

// Loads the configured source links of the book, the links blocked by a duplicate source and the
// CardDAV origins to choose from; a failure is appended to the current error text.
private suspend fun readLinks(
    target: BookSelection,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    error: MutableState<String>,
    i18n: MorgaI18n,
) {
    // The states are set one by one, so a failure partway through leaves the earlier ones already
    // updated.
    try {
        links.value = target.repository.configuredContactSourceLinks(target.book.id)
        // Only links that have a duplicate source get an entry, keyed by the link id.
        blockedLinks.value = links.value.mapNotNull { link ->
            target.repository.duplicateContactSource(link)?.let { link.id to it }
        }.toMap()
        val localBooks = defaultAddressBookRepository().books().mapNotNull { book ->
            val source = book.source ?: return@mapNotNull null
            ContactCardDavOrigin(source.url.cardDavCollectionIdentity(), book.name)
        }
        // Direct origins come first, so when a local book shares a collection with one, the direct
        // origin is the one kept.
        cardDavChoices.value = (target.repository.directCardDavOrigins() + localBooks).distinctBy { it.collection }
    } catch (failure: CancellationException) {
        // Cancellation must propagate to end the coroutine; otherwise the Exception handler below
        // would catch it and show it as an error.
        throw failure
    } catch (failure: Exception) {
        error.value = listOfNotNull(error.value, message(i18n, failure)).joinToString("\n")
    }
}
