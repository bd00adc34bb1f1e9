/*
 * Checks a mail account's services in parallel: IMAP and SMTP through the tester, calendar
 * auto-discovery from the email domain, and address book discovery, all gathered into one
 * MailAccountConnectionResult. A failure other than cancellation becomes a failed state or a null
 * instead of ending the other checks. withVerifiedMailServices then merges that result into the
 * draft before saving.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

fun discoveredService(available: Boolean): ConnectionCheckState =
    ConnectionCheckState(available, if (available) "account.service_available" else "account.service_not_available")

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
            // All calendar discovery shares an 8000 ms limit. A timeout gives null, as every early
            // return below does, so the account stays mail-only.
            withTimeoutOrNull(8000L) {
                if (!account.canReuseMailPasswordForDav()) return@withTimeoutOrNull null
                val domain = accountEmailDomain(account.emailAddress) ?: return@withTimeoutOrNull null
                val endpoint = account.calDavEndpointForAutoAssignment(lookupCalendar(domain))
                    ?: return@withTimeoutOrNull null
                if (!account.trustsDiscoveredDavEndpoint(endpoint)) return@withTimeoutOrNull null
                val candidate = account.copy(
                    calendarUrl = endpoint,
                    calendarUsername = account.emailAddress.trim(),
                    calendarPassword = account.password,
                )
                // Collections at URLs the account does not trust are dropped. If none remain,
                // takeIf gives null and no calendar account is offered.
                val collections = calendars.discover(candidate).filter { account.trustsDiscoveredDavEndpoint(it.url) }
                candidate.copy(calendarCollections = collections).takeIf { collections.isNotEmpty() }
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

    // All four tasks are already running, so the order of the awaits does not change how long the
    // checks take.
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
        tester.testMail(account.copy(calendarUrl = "", calendarUsername = "", calendarPassword = ""), protocol)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A null exception message becomes an empty string.
        ConnectionCheckState(false, error.message.orEmpty())
    }
}

fun AccountDraft.withVerifiedMailServices(result: MailAccountConnectionResult): AccountDraft {
    // The category changes to MAIL_AND_CALENDAR only when discovery found trusted collections.
    // Otherwise only the two save flags change.
    val withCalendar = result.calendarAccount?.let { withCalDavConnectionOf(it).copy(category = AccountCategory.MAIL_AND_CALENDAR) } ?: this
    // The save takes the checked address book (none when it is null) instead of discovering it again.
    return withCalendar.copy(
        mailServicesCheckedOnSave = true,
        checkedAddressBookOnSave = result.addressBook,
    )
}
