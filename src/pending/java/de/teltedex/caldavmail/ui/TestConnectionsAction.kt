/*
 * Packages a connection test for the account form as a parameterless callback. The class captures
 * a draft provider, a coroutine scope, the connection tester, the calendar discovery and the
 * form's Compose state. On each invocation it forwards all of them unchanged to testConnections.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountConnectionTester
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.ConnectionTestSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState belongs to the caller and the class keeps only references, so any writes made
 * through them reach the caller's state.
 */
private class TestConnectionsAction(
    private val accountDraft: () -> AccountDraft,
    private val scope: CoroutineScope,
    private val running: MutableState<Boolean>,
    private val result: MutableState<Pair<AccountDraft, ConnectionTestSummary?>>,
    private val mailboxStatus: MutableState<String>,
    private val editingAccountEmail: MutableState<String?>,
    private val formCategory: MutableState<AccountCategory>,
    private val connectionTester: AccountConnectionTester,
    private val calendarDiscovery: AccountCalendarDiscovery,
    private val formVisible: MutableState<Boolean>,
    private val discoveringCalendars: MutableState<Boolean>,
    private val calendarCollections: MutableState<List<CalendarCollection>>,
    private val defaultInvitationCalendarUrl: MutableState<String?>,
) : () -> Unit {
    /**
     * accountDraft is handed on as a function and is not evaluated here, so reading the draft is
     * left to testConnections.
     */
    override fun invoke() {
        testConnections(
            draft = accountDraft,
            scope = scope,
            running = running,
            result = result,
            mailboxStatus = mailboxStatus,
            editingAccountEmail = editingAccountEmail,
            formCategory = formCategory,
            connectionTester = connectionTester,
            calendarDiscovery = calendarDiscovery,
            formVisible = formVisible,
            discoveringCalendars = discoveringCalendars,
            calendarCollections = calendarCollections,
            defaultInvitationCalendarUrl = defaultInvitationCalendarUrl,
        )
    }
}
