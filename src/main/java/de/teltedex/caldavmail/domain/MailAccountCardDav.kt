package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether to reuse [AccountDraft.password] for automatic CardDAV discovery.
 * False for blank passwords, OAuth2 accounts, GMX DAV domains and the GMX IMAP hosts.
 */
fun AccountDraft.canReuseMailPasswordForDav(): Boolean {
    // Without a password, or with OAuth2, there is nothing to send as DAV basic credentials.
    if (password.isBlank() || authentication == AccountAuthentication.OAUTH2) return false
    val domain = accountEmailDomain(emailAddress)
    if (domain != null && domain in gmxDavDomains) return false
    if (imapHost.equals("imap.gmx.net", ignoreCase = true) ||
        imapHost.equals("imap.gmx.com", ignoreCase = true)
    ) {
        return false
    }
    return true
}

/**
 * Discovers one CardDAV address book behind a mail account, preferring writable books.
 * Returns null when the mail password cannot be reused, nothing is found, or discovery fails.
 */
suspend fun discoverMailAccountAddressBook(
    account: AccountDraft,
    lookup: suspend (String) -> String? = ::lookupAddressBookEndpoint,
    gateway: suspend (AddressBookSource) -> List<CardDavBook> = { defaultAddressBookGateway().discover(it) },
): Pair<String, AddressBookSource>? {
    if (!account.canReuseMailPasswordForDav()) return null
    // An address with no usable domain gives lookup nothing to query.
    val domain = accountEmailDomain(account.emailAddress) ?: return null
    return try {
        // A lookup or gateway running past 8000 ms makes the whole discovery return null instead
        // of failing.
        withTimeoutOrNull(8000L) {
            // Without a looked-up endpoint, fall back to the Strato address-book URL for Strato mail servers.
            val endpoint = lookup(domain)
                ?: DavService.ADDRESS_BOOK.stratoUrl.takeIf { account.usesStratoMailServer() }
                ?: return@withTimeoutOrNull null
            // Only endpoints and books the account trusts are used.
            if (!account.trustsDiscoveredDavEndpoint(endpoint)) return@withTimeoutOrNull null
            // The trimmed email address is the DAV login for both discovery and the returned
            // source.
            val login = account.emailAddress.trim()
            val source = AddressBookSource(endpoint, login, account.password)
            // Books at untrusted URLs are dropped first, then the first writable book wins, else
            // the first book in gateway order.
            val candidate = gateway(source)
                .filter { account.trustsDiscoveredDavEndpoint(it.url) }
                .let { books -> books.firstOrNull { it.writable } ?: books.firstOrNull() }
                ?: return@withTimeoutOrNull null
            // A blank book name falls back to the trimmed login, so the display name is never
            // empty.
            candidate.name.ifBlank { login } to AddressBookSource(
                url = candidate.url,
                username = login,
                password = account.password,
                writable = candidate.writable,
                preferredVCardVersion = candidate.preferredVCardVersion,
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that cancelling the caller is not turned into a plain null
        // result by the catch below.
        throw e
    } catch (_: Exception) {
        // Discovery failures yield no address book.
        null
    }
}
