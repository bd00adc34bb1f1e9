/*
 * Runs calendar discovery for an account draft and copies the results into Compose state only if,
 * when discovery returns, the editor still shows the same account (matched case-insensitively) and
 * the same calendar URL. Results from an earlier edit are therefore dropped. A failure turns into
 * a status message, and the busy flag is cleared only while that account is still being edited.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun AccountCalendarDiscoveryTask(
    calendarDiscovery: AccountCalendarDiscovery,
    account: AccountDraft,
    i18n: MorgaI18n,
    editingAccountEmailState: MutableState<String>,
    calendarUrlState: MutableState<String>,
    calendarCollectionsState: MutableState<List<CalendarCollection>>,
    defaultInvitationCalendarUrlState: MutableState<String>,
    mailboxStatusState: MutableState<String>,
    discoveringCalendarsState: MutableState<Boolean>
) {
    try {
        // The user can change the shown account or URL while this call suspends, so the checks
        // below read the state only after it returns.
        val collections = calendarDiscovery.discover(account)
        val stillEditingThisAccount = editingAccountEmailState.value
            .equals(account.accountKey(), ignoreCase = true)
        val currentUrlMatches = calendarUrlState.value == account.calendarUrl
        if (stillEditingThisAccount && currentUrlMatches) {
            calendarCollectionsState.value = collections
            // Keeps the chosen default if it is among the discovered URLs; otherwise switches to
            // the first collection, or clears it when none were found.
            if (defaultInvitationCalendarUrlState.value
                !in collections.map(CalendarCollection::url)
            ) {
                defaultInvitationCalendarUrlState.value =
                    collections.firstOrNull()?.url.orEmpty()
            }
            mailboxStatusState.value =
                if (collections.isEmpty()) {
                    i18n.text("account.no_calendars_found")
                } else {
                    i18n.text(
                        "account.calendars_found",
                        mapOf("count" to collections.size)
                    )
                }
        }
    } catch (exception: Exception) {
        val stillEditingThisAccount = editingAccountEmailState.value
            .equals(account.accountKey(), ignoreCase = true)
        // Errors need only the account to match, while results also need the URL to match.
        if (stillEditingThisAccount) {
            mailboxStatusState.value = safeUiError(exception)
        }
    } finally {
        // Runs after success, failure or cancellation; while another account is shown, the flag is
        // left as it is.
        if (editingAccountEmailState.value
                .equals(account.accountKey(), ignoreCase = true)
        ) {
            discoveringCalendarsState.value = false
        }
    }
}
