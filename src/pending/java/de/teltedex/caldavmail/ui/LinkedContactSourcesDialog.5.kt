package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun entries(target: BookSelection?): List<ContactAddressBook> = target?.entries ?: emptyList()

/** A link whose source this installation cannot provide compares by location identity. */
private fun sameSourceLink(entry: ContactAddressBook, link: ContactSourceLink): Boolean {
    val source = entry.source
    if (source.accountId != link.accountId) return false
    val id = link.sourceId
    // A known source id decides on its own; the URLs are compared only when the link carries no
    // id.
    if (id != null) return source.id == id

    return source.principalUrl == link.principalUrl && source.addressbookUrl == link.addressbookUrl
}

/** Sources that any pack in the book links to. */
private fun linkedSourceIds(book: Map<BookSelection, List<ContactAddressBook>>): Set<String> =
    book.values.flatten().filter { it.link != null }.mapTo(mutableSetOf()) { it.source.id }

/** The single link when every entry carries the same one, otherwise null. */
private fun commonLink(
    target: BookSelection,
    books: Map<BookSelection, List<ContactAddressBook>>
): ContactSourceLink? {
    val links = entries(target)
        .filter { it in books[target].orEmpty() }
        .map { it.link }
    // No entries, or any entry without a link, means there is no common link.
    if (links.isEmpty() || links.any { it == null }) return null
    // Two or more different links also yield null.
    return links.distinct().singleOrNull()
}

private fun originDisplay(source: ContactSourceRef): String =
    "${source.accountId} · ${source.addressbookUrl}"

private fun originDisplay(origin: ContactCardDavOrigin): String =
    "${origin.accountId} · ${origin.label?.takeIf { it.isNotBlank() } ?: origin.addressbookUrl}"

private fun sourceDisplay(source: ContactSourceRef): String = source.displayName()

private fun linkDisplay(link: ContactSourceLink, sources: List<ContactSourceRef>): String {
    // When no loaded source has the link's id, the address book URL is shown instead.
    val source = sources.firstOrNull { it.id == link.sourceId }
    return "${link.accountId} · ${source?.displayName() ?: link.addressbookUrl}"
}

private fun action(action: LinkPlanAction): ContactPackSyncAction = when (action) {
    LinkPlanAction.Create -> ContactPackSyncAction.ExportLocal
    LinkPlanAction.Remove -> ContactPackSyncAction.RemoveRemote
}

private suspend fun selectAddressBooks(
    sources: List<ContactSourceRef>,
    i18n: MorgaI18n
): List<ContactSourceRef>? {
    val labels = sources.map(::sourceDisplay)
    return moreBookPicker(i18n, Icon.User, labels, listOf(mutableSetOf<Int>()))
        .flatMap { it }
        .sorted()
        .map { sources[it] }
        .takeIf { it.isNotEmpty() }
}

private suspend fun resetLinkedAddressBooks(
    imapAccounts: List<AccountConfig>,
    contactAccounts: List<ContactAccountConfig>,
    performer: CalDavMailSyncPerformer,
    order: ContactSourceOrder,
    i18n: MorgaI18n
): ContactSourceOrder {
    var current = order
    for (account in contactAccounts) {
        val sources = performer.contactSourcesLoading(account.id) { current }
        when (sources) {
            is ContactSourcesResponse.Sources -> {
                // An empty or cancelled pick skips this account, and the order is not reloaded for
                // it.
                val selected = selectAddressBooks(sources.sources.all, i18n) ?: continue
                configurePack(
                    imapAccounts = imapAccounts,
                    contactAccounts = contactAccounts,
                    performer = performer,
                    order = current,
                    i18n = i18n
                ) {
                    val context = newAccountContext(
                        label = account.label,
                        account = account,
                        imapAccounts = imapAccounts,
                        i18n = i18n
                    )
                    CalDavMailPackContext(
                        existingAccount = true,
                        account = context.account.copy(
                            addressBookSelection = AddressBookSelection(selected.map { it.id }),
                            addressBookGeneration = context.account.addressBookGeneration + 1,
                            addressBookSelectionInitialized = true
                        ),
                        password = context.password,
                        advanced = context.advanced
                    )
                }
            }
            is ContactSourcesResponse.Error -> throw IOException(sourceLoadErrorMessage(sources, i18n))
            ContactSourcesResponse.AuthRequired -> throw IOException(
                i18n.text(
                    MessageId.CONTACT_SOURCE_ACCOUNT_AUTH_REQUIRED,
                    i18n.accountName(account.label)
                )
            )
        }
        // Reloaded after each configured account so the next account loads its sources against the
        // updated order.
        current = performer.contactSyncOrder(
            accounts = imapAccounts,
            contactAccounts = contactAccounts
        )
    }
    return current
}

/** Runs [action] unless already busy, shows its failure, then always reloads the links. */
private fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    i18n: MorgaI18n,
    target: BookSelection,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    action: suspend () -> Unit
) {
    // busy is set before the coroutine starts, so a second call made while one is pending is
    // dropped.
    if (busy.value) return
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating instead of being shown to
            // the user as a failure.
            throw cancelled
        } catch (failure: Exception) {
            error.value = message(i18n, failure)
        } finally {
            // Nested so that busy is cleared even when reloading the links throws; otherwise every
            // later action would be rejected.
            try {
                readLinks(target, links, blockedLinks, cardDavChoices, error, i18n)
            } finally {
                busy.value = false
            }
        }
    }
}
