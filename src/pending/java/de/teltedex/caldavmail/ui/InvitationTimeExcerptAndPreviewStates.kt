/*
 * Draws a bordered, clipped calendar excerpt around an invitation: invitationPreviewRange gives
 * the window, the events that overlap it are deduplicated and laid out, and the box height grows
 * with the window length before timeExcerptContent fills it. The remaining one-line helpers read
 * or write the value of a Compose State or MutableState that holds preview-screen state such as
 * accounts, plan, proposal draft and sending flags. Reading a value during composition subscribes
 * that composition to later writes made through the matching setter.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.invitationPreviewRange

@Composable
fun InvitationTimeExcerpt(
    invitation: CalendarEvent,
    events: List<CalendarEvent>,
    preferences: MailPreferences,
) {
    // from and to are compared with epoch-millisecond event bounds below, so the window is in
    // epoch milliseconds.
    val (from, to) = invitationPreviewRange(invitation, preferences)
    val colors = preferences.calendarColors
    // Keeps the duration positive: when from equals to, or to precedes from, timeExcerptContent
    // receives 1 rather than zero or a negative value.
    val timedDuration = (to - from).coerceAtLeast(1L)
    // Overlap uses strict comparisons, so an event ending exactly at from or starting exactly at
    // to is dropped. Among entries with the same calendar, uid and start, distinctBy keeps only
    // the first.
    val visibleEvents = events
        .filter { it.startEpochMillis < to && it.endEpochMillis > from }
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    // Layouts are recomputed only when the visible events change.
    val layouts = remember(visibleEvents) { calendarTimedEventLayouts(visibleEvents) }
    // Float hours drive the height: 5,400,000 ms is 1.5 h, which gives 63dp and is raised to
    // 150dp; 12 h gives 504dp and is capped at 420dp.
    val hours = timedDuration / 3_600_000f
    // 42dp per hour, clamped between 150dp and 420dp.
    val height = (hours * 42).dp.coerceIn(150.dp, 420.dp)

    // The BoxWithConstraints scope is passed on as scope, so the content can read the box's
    // measured maximum width and height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            // Keep the content inside the preview bounds.
            .clipToBounds()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // Both duration and the raw bounds are passed on; for an empty window, duration is 1 while
        // to minus from is not.
        timeExcerptContent(
            duration = timedDuration,
            layouts = layouts,
            from = from,
            to = to,
            colors = colors,
            scope = this
        )
    }
}

private fun sessionRevisionOf(sessionRevision: State<Long>): Long = sessionRevision.value

private fun accountsOf(accounts: State<List<AccountDraft>>): List<AccountDraft> = accounts.value

private fun setAccounts(accounts: MutableState<List<AccountDraft>>, list: List<AccountDraft>) { accounts.value = list }

private fun idsOf(ids: State<Set<String>>): Set<String> = ids.value

private fun setIds(ids: MutableState<Set<String>>, set: Set<String>) { ids.value = set }

private fun optionsFailedOf(optionsFailed: State<Boolean>): Boolean = optionsFailed.value

private fun setOptionsFailed(optionsFailed: MutableState<Boolean>, value: Boolean) { optionsFailed.value = value }

/**
 * The value is a nullable Boolean, so it has three states; null passes through the getter and
 * setter unchanged.
 */
private fun refreshOf(refresh: State<Boolean?>): Boolean? = refresh.value

private fun setRefresh(refresh: MutableState<Boolean?>, value: Boolean?) { refresh.value = value }

/**
 * Internal rather than private, so this getter and its setter can be used from other files in the
 * module.
 */
internal fun localOf(local: State<InvitationPreviewData>): InvitationPreviewData = local.value

internal fun setLocal(local: MutableState<InvitationPreviewData>, data: InvitationPreviewData) { local.value = data }

/**
 * A failed load is kept as a Result value, so callers must unwrap it before using the list.
 */
private fun teamEventsOf(teamEvents: State<Result<List<CalendarEvent>>>): Result<List<CalendarEvent>> = teamEvents.value

private fun timedOutOf(timedOut: State<Boolean>): Boolean = timedOut.value

private fun setTimedOut(timedOut: MutableState<Boolean>, value: Boolean) { timedOut.value = value }

private fun planOf(plan: State<InvitationPreviewPlan>): InvitationPreviewPlan = plan.value

internal fun setPlan(plan: MutableState<InvitationPreviewPlan>, value: InvitationPreviewPlan) { plan.value = value }

private fun planErrorOf(planError: State<Boolean>): Boolean = planError.value

private fun setPlanError(planError: MutableState<Boolean>, value: Boolean) { planError.value = value }

private fun expandedOf(expanded: State<Boolean>): Boolean = expanded.value

private fun viewWindowOf(viewWindow: State<CalendarWindow>): CalendarWindow = viewWindow.value

private fun selectedOccurrenceOf(selectedOccurrence: State<CalendarEvent>): CalendarEvent = selectedOccurrence.value

private fun setSelectedOccurrence(selectedOccurrence: MutableState<CalendarEvent>, event: CalendarEvent) { selectedOccurrence.value = event }

private fun pickingOf(picking: State<Boolean>): Boolean = picking.value

private fun proposalInputOf(proposalInput: State<InvitationProposalInput>): InvitationProposalInput = proposalInput.value

internal fun proposalDraftOf(proposalDraft: State<MailDraft>): MailDraft = proposalDraft.value

private fun sendingOf(sending: State<Boolean>): Boolean = sending.value

/**
 * Writing the value makes any composition that read it through sendingOf recompose.
 */
internal fun setSending(sending: MutableState<Boolean>, value: Boolean) { sending.value = value }

private fun proposalFeedbackOf(proposalFeedback: State<String>): String = proposalFeedback.value

private fun focusEpochOf(focusEpoch: State<Long>): Long = focusEpoch.value

private fun gridReferenceOf(gridReference: State<CalendarEvent>): CalendarEvent = gridReference.value

private fun chooseDateOf(chooseDate: State<Boolean>): Boolean = chooseDate.value
