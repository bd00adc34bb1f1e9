/*
 * Finishes saving an account form by deciding which CalDAV calendar, if any, goes into the draft,
 * adding a fallback calendar for new events, and passing the result to onAccountSaved only if the
 * same form is still open. The calendar source is chosen in order: first the already checked
 * services, then an earlier verified calendar draft with an identical login, then discovery at the
 * provider's proposed endpoint through discoverLinkedCalendar. The finally block always clears
 * readingSignature, so an exception still propagates but never leaves the busy flag set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailAccountConnectionResult
import de.teltedex.caldavmail.domain.canReuseMailPasswordForDav
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.trustsDiscoveredDavEndpoint
import de.teltedex.caldavmail.domain.withCalDavConnectionOf

internal suspend fun finishSavingAccount(
    calendarMailAccess: Boolean,
    formVersion: Int,
    onAccountSaved: (AccountDraft) -> Unit,
    draft: AccountDraft,
    checkedServices: MailAccountConnectionResult?,
    formVisible: MutableState<Boolean>,
    signatureFormVersion: MutableState<Int>,
    verifiedNewCalendar: MutableState<AccountDraft?>,
    calendarDiscovery: AccountCalendarDiscovery,
    proposedCalendarEndpoint: MutableState<String?>,
    readingSignature: MutableState<Boolean>
) {
    try {
        val calendarAvailable = calendarMailAccess && defaultMorgaCloudController().calendarMailAccessAvailable()
        val draftWithCalendar = if (calendarAvailable) {
            // The earlier verified calendar is reused only when email, password and authentication
            // all equal the current draft's, so any change to the login discards it.
            val verifiedService = verifiedNewCalendar.value?.takeIf {
                it.emailAddress == draft.emailAddress &&
                    it.password == draft.password &&
                    it.authentication == draft.authentication
            }
            when {
                // A non-null checkedServices keeps the draft untouched and takes precedence over
                // both the verified calendar and discovery.
                checkedServices != null -> draft
                // This keeps the draft's own invitation calendar URL instead of whatever the
                // merged connection carries, and marks the calendar to be split into its own
                // account.
                verifiedService != null -> draft.withCalDavConnectionOf(verifiedService).copy(
                    defaultInvitationCalendarUrl = draft.defaultInvitationCalendarUrl,
                    splitLinkedCalendarOnSave = true,
                )
                else -> discoverLinkedCalendar(calendarDiscovery, proposedCalendarEndpoint, draft)
            }
        } else {
            draft
        }
        // Without a calendar for new events, fall back to the local placeholder calendar.
        val finalDraft = if (
            calendarAvailable &&
            !draftWithCalendar.splitLinkedCalendarOnSave &&
            draftWithCalendar.defaultNewEventCalendarUrl.isBlank()
        ) {
            draftWithCalendar.copy(
                defaultNewEventCalendarAccountEmail = "@morga.local",
                defaultNewEventCalendarUrl = "morga://local",
            )
        } else {
            draftWithCalendar
        }
        // The draft is dropped if the form has closed or its version moved on while this ran, for
        // example when formVersion is 3 but signatureFormVersion is now 4.
        if (formVisible.value && signatureFormVersion.value == formVersion) {
            onAccountSaved(finalDraft)
            formVisible.value = false
        }
    } finally {
        readingSignature.value = false
    }
}

/**
 * [draft] with the calendar behind the provider's proposed CalDAV endpoint, signed in with the mail
 * login where the address may use it there, split off as its own calendar account on save; [draft]
 * as it is where there is no such endpoint or it offers no calendar.
 */
private suspend fun discoverLinkedCalendar(
    calendarDiscovery: AccountCalendarDiscovery,
    proposedCalendarEndpoint: MutableState<String?>,
    draft: AccountDraft,
): AccountDraft {
    // An endpoint is used only when the draft has no calendar URL yet, may reuse the mail
    // password, and trusts that endpoint; otherwise the draft comes back unchanged.
    val endpoint = proposedCalendarEndpoint.value?.takeIf { draft.calendarUrl.isBlank() && draft.canReuseMailPasswordForDav() && draft.trustsDiscoveredDavEndpoint(it) }
        ?: return draft
    val candidate = draft.copy(calendarUrl = endpoint, calendarUsername = draft.emailAddress.trim(), calendarPassword = draft.password)
    // A failed discovery becomes an empty list, and only collections whose URLs the draft trusts
    // are kept.
    val collections = discoverAccountCalendars(candidate, calendarDiscovery).second.getOrNull().orEmpty().filter { draft.trustsDiscoveredDavEndpoint(it.url) }
    if (collections.isEmpty()) return draft
    return draft.withCalDavConnectionOf(candidate.copy(calendarCollections = collections))
        .copy(defaultInvitationCalendarUrl = draft.defaultInvitationCalendarUrl, splitLinkedCalendarOnSave = true)
}
