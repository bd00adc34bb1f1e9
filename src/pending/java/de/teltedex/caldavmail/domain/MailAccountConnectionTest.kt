package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

fun discoveredService(available: Boolean): ConnectionCheckState =
    ConnectionCheckState(available, if (available) "account.service_available" else "account.service_not_available")

/**
 * Runs the IMAP, SMTP, calendar and address-book checks concurrently and waits for all four. A
 * calendar or contacts failure yields null rather than failing the whole result.
 */
suspend fun testMailAccountConnections(
    account: AccountDraft,
    tester: AccountConnectionTester,
    calendars: AccountCalendarDiscovery,
    lookupCalendar: suspend (String) -> String? = ::lookupCalendarEndpoint,
    addressBook: suspend (AccountDraft) -> Pair<String, AddressBookSource>? = { discoverMailAccountAddressBook(it) },
): MailAccountConnectionResult = coroutineScope {
    val imapTask = async { testProtocol(tester, account, MailConnectionProtocol.IMAP) }
    val smtpTask = async { testProtocol(tester, account, MailConnectionProtocol.SMTP) }
    val calendarTask = async {
        try {
            // Discovery is capped at 8000 ms. On timeout the calendar result is null, and IMAP,
            // SMTP and contacts still complete.
            withTimeoutOrNull(8000L) {
                if (!canReuseMailPasswordForDav(account)) return@withTimeoutOrNull null
                val domain = accountEmailDomain(account.emailAddress) ?: return@withTimeoutOrNull null
                val endpoint = calDavEndpointForAutoAssignment(account, lookupCalendar(domain))
                    ?: return@withTimeoutOrNull null
                if (!trustsDiscoveredDavEndpoint(account, endpoint)) return@withTimeoutOrNull null
                val candidate = account.copy(
                    caldavUrl = endpoint,
                    login = account.emailAddress.trim(),
                    password = account.password,
                )
                // Collections are filtered through the same trust check as the endpoint, so a
                // discovered endpoint cannot point its calendars at another host.
                val collections = calendars.discover(candidate).filter { trustsDiscoveredDavEndpoint(account, it.url) }
                // An endpoint without any usable collection is reported as no calendar account.
                candidate.copy(collectionChoices = collections).takeIf { collections.isNotEmpty() }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    val contactsTask = async {
        try {
            addressBook(account)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    MailAccountConnectionResult(
        imap = imapTask.await(),
        smtp = smtpTask.await(),
        calendarAccount = calendarTask.await(),
        addressBook = contactsTask.await(),
    )
}

private suspend fun testProtocol(
    tester: AccountConnectionTester,
    account: AccountDraft,
    protocol: MailConnectionProtocol,
): ConnectionCheckState {
    return try {
        // The mail check runs without any DAV endpoint or DAV credentials.
        tester.testMail(account.copy(caldavUrl = "", login = "", password = ""), protocol)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed protocol check carries the exception message, or an empty string when the
        // message is null.
        ConnectionCheckState(false, error.message.orEmpty())
    }
}

fun AccountDraft.withVerifiedMailServices(result: MailAccountConnectionResult): AccountDraft {
    val withCalendar = result.calendarAccount?.let { withCalDavConnectionOf(it).copy(calendarEnabled = true) } ?: this
    // Contacts are always enabled, even when the address book result is null.
    return withCalendar.copy(
        contactsEnabled = true,
        addressBook = result.addressBook,
    )
}
