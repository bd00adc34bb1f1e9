/*
 * Keeps per-user links between a recurring calendar invitation and the calendar resource it was
 * assigned to, and finds them again when a later REQUEST or CANCEL for the same series arrives.
 * Repositories are cached by user id behind a mutex, and each is built over platform text storage
 * scoped to that user. Lookups and saves both go through the saved session and synchronize the
 * repository through the cloud controller, with saving synchronizing only after the link is
 * stored. Building a link needs a recurrence id and a non-blank target organizer, and the
 * event-based builder also needs exactly one writable collection that matches the event's
 * calendar.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

const val CALENDAR_SERIES_LINK_TYPE = "calendar.series-link"

/**
 * The cache lives for the process and entries are never removed, so each user id keeps one
 * repository.
 */
private val calendarSeriesLinkRepositories = mutableMapOf<String, CalendarSeriesLinkRepository>()
private val calendarSeriesLinkRepositoriesMutex = Mutex()

suspend fun calendarSeriesLinkRepository(userId: String): CalendarSeriesLinkRepository =
    calendarSeriesLinkRepositoriesMutex.withLock {
        calendarSeriesLinkRepositories.getOrPut(userId) {
            CalendarSeriesLinkRepository(
                storage = platformSecureTextStorage(),
                scope = userId
            )
        }
    }

suspend fun rememberedSeriesLink(
    account: AccountDraft,
    invitation: CalendarInvitationDetails?
): CalendarSeriesLink? {
    // Only series occurrences (non-blank recurrence id) with method REQUEST or CANCEL are looked
    // up, and having no saved session also yields null.
    if (invitation == null || invitation.recurrenceId.isBlank()) return null
    if (invitation.method !in setOf("REQUEST", "CANCEL")) return null
    val morga = defaultMorgaCloudController()
    val session = morga.loadSavedSession() ?: return null
    val repository = calendarSeriesLinkRepository(session.userId)
    // A failed synchronization or lookup yields no link; cancellation is propagated.
    return try {
        morga.synchronizeCalendarSeriesLinks(repository)
        repository.matching(
            accountKey(account),
            invitation.uid,
            invitation.organizer
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

suspend fun rememberCalendarSeriesLink(userId: String, link: CalendarSeriesLink) {
    val morga = defaultMorgaCloudController()
    // Throws IllegalStateException when no session is saved or it belongs to another user, so a
    // link is never stored under another user's scope.
    check(morga.loadSavedSession()?.userId == userId)
    val repository = calendarSeriesLinkRepository(userId)
    repository.remember(link)
    morga.synchronizeCalendarSeriesLinks(repository)
}

fun calendarAssignmentLink(
    mail: AccountDraft,
    calendar: AccountDraft,
    calendarUrl: String,
    invitation: CalendarInvitationDetails,
    resourceUrl: String,
    targetUid: String,
    targetOrganizer: String
): CalendarSeriesLink? =
    if (invitation.recurrenceId.isNotBlank() && targetOrganizer.isNotBlank()) {
        CalendarSeriesLink(
            mailAccount = accountKey(mail),
            invitationUid = invitation.uid,
            invitationOrganizer = invitation.organizer,
            calendarUrl = calendarUrl,
            calendarLogin = calendar.resolvedConnectionCredentials().calendarUsername,
            resourceUrl = resourceUrl,
            targetUid = targetUid,
            targetOrganizer = targetOrganizer
        )
    } else null

suspend fun calendarAssignmentLink(
    mail: AccountDraft,
    invitation: CalendarInvitationDetails,
    event: CalendarEvent
): CalendarSeriesLink? {
    // Accounts with no listed collections count as one collection at their calendar URL.
    // singleOrNull yields null both when no writable collection matches event.calendarId and when
    // two or more match, for example the same collection reached through two accounts.
    val targets = defaultAccountStore().list()
        .flatMap { account ->
            account.calendarCollections
                .ifEmpty {
                    listOf(
                        CalendarCollection(
                            url = account.calendarUrl,
                            displayName = account.emailAddress
                        )
                    )
                }
                .filter { it.isWritable && calendarSelectionId(accountKey(account), it.url) == event.calendarId }
                .map { account to it.url }
        }
        .singleOrNull()
        ?: return null
    return calendarAssignmentLink(
        mail,
        targets.first,
        targets.second,
        invitation,
        event.resourceId,
        calendarBaseUid(event),
        event.organizer
    )
}

fun CalendarSeriesLink.rememberedOccurrenceAssignment(account: AccountDraft): InvitationOccurrenceAssignment? =
    if (account.calendarUrl.trimEnd('/') == calendarUrl.trimEnd('/') &&
        account.resolvedConnectionCredentials().calendarUsername == calendarLogin &&
        account.defaultNewEventCalendarAccountEmail != "@morga.local"
    ) {
        // The link supplies only the resource, UID and organizer, so the remaining fields are left
        // empty or zero.
        InvitationOccurrenceAssignment(
            resourceUrl,
            targetUid,
            "",
            0L,
            0L,
            "",
            targetOrganizer,
            rememberedSeries = this
        )
    } else null

suspend fun rememberSeriesAssignment(userId: String, link: CalendarSeriesLink?): Boolean {
    if (link == null) return false
    // Any failure other than cancellation, including the session check, is reported as false.
    return try {
        rememberCalendarSeriesLink(userId, link)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}
