/*
 * Compose UI tests and plain tests for the device-calendar parts of account settings on the
 * desktop. On the UI side, no device-calendar section is shown, and removing the account confirms
 * at once. The pure helpers decide when a sync direction may be applied or finished, which
 * recovery actions a binding offers, and when calendar copies leave with the account. A further
 * helper maps a problem key to its label. The plan helper builds a DavDeviceCalendarDirectionPlan
 * in which only the requested direction, the remote value and the problem keys vary.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarSyncProblem
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceDirection.BOTH
import de.teltedex.caldavmail.domain.DavDeviceDirection.DAV_TO_DEVICE
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceOperation
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationOrigin
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The opt-in is required by runComposeUiTest, which the UI tests in this class use.
 */
@OptIn(ExperimentalTestApi::class)
class DavDeviceCalendarSettingsTest {
    /**
     * The current direction is always BOTH; each reason string becomes a
     * DavDeviceCalendarSyncProblem, and the trailing empty lambda fills the plan's last parameter.
     */
    private fun plan(requested: DavDeviceDirection, remote: String?, vararg reasons: String) = DavDeviceCalendarDirectionPlan(
        "id", 1, 0, BOTH, requested, "n1", remote, reasons.map { DavDeviceCalendarSyncProblem(it) },
    ) {}

    @Test
    fun desktopAccountShowsNoDeviceCalendarSection() = runComposeUiTest {
        // The account has a CalDAV address and a collection named devcalset, so the absence
        // asserted below is not due to an empty account.
        val account = AccountDraft("user@localhost", "user", "pass", "127.0.0.1", 3993, "127.0.0.1", 3465, "https://localhost:5232/user/devcalset/")
            .copy(calendarCollections = listOf(CalendarCollection("https://localhost:5232/user/devcalset/", "devcalset")))
        setContent { DavDeviceCalendarAccountSettings(account) }
        waitForIdle()
        // The desktop bridge has no device calendars, so neither the title nor the switch appear.
        assertTrue(onAllNodes(hasText("devcalset")).fetchSemanticsNodes().isEmpty())
        assertTrue(onAllNodes(hasText("Gerätekalender", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun accountRemovalWithoutDeviceCalendarsConfirmsAtOnce() = runComposeUiTest {
        // Empty CalDAV address, so no device calendars can be involved and the delete button
        // should confirm without a further step.
        val account = AccountDraft("user@localhost", "user", "pass", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        var confirmed = false
        var delete = ""
        setContent {
            // The delete label is read through tr inside composition, so the click below matches
            // whatever the current language shows.
            delete = tr("general.delete")
            DavDeviceCalendarAccountRemovalDialog(account, removingCalDavOnly = false, onDismiss = {}, onConfirm = { confirmed = true })
        }
        onNodeWithText(delete).performClick()
        waitUntil(timeoutMillis = 5_000) { confirmed }
    }

    @Test
    fun directionIsAppliedOnlyWithAFreshCleanPlanForTheChosenTarget() {
        val allowed = setOf(BOTH, DAV_TO_DEVICE)
        // Allowed only when the target is in the allowed set, the boolean argument is false and
        // the plan has remote r1; each of the next three calls breaks exactly one of these
        // conditions.
        assertTrue(davDeviceDirectionCanApply(BOTH, DAV_TO_DEVICE, allowed, false, plan(DAV_TO_DEVICE, "r1")))
        assertFalse(davDeviceDirectionCanApply(BOTH, DAV_TO_DEVICE, allowed, true, plan(DAV_TO_DEVICE, "r1")))
        assertFalse(davDeviceDirectionCanApply(BOTH, DAV_TO_DEVICE, setOf(BOTH), false, plan(DAV_TO_DEVICE, "r1")))
        assertFalse(davDeviceDirectionCanApply(BOTH, DAV_TO_DEVICE, allowed, false, plan(DAV_TO_DEVICE, null)))
    }

    @Test
    fun finishingIsRefusedForBlockingProblems() {
        // A plan whose only problem is local_changes may finish, one with rights may not, and a
        // plan with no problem at all is refused as well.
        assertTrue(davDeviceDirectionCanFinish(plan(DAV_TO_DEVICE, "r1", "device.calendar.direction.local_changes")))
        assertFalse(davDeviceDirectionCanFinish(plan(DAV_TO_DEVICE, "r1", "device.calendar.direction.rights")))
        assertFalse(davDeviceDirectionCanFinish(plan(DAV_TO_DEVICE, "r1")))
    }

    @Test
    fun switchRecoveryOffersRetryOnlyForANotAppliedOperation() {
        val source = DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/")
        val operation = DavDeviceOperation("op", 1, DavDeviceOperationKind.CONFIGURE_CALENDAR, DavDeviceOperationOrigin.USER_CHANGE,
            state = DavDeviceOperationState.NOT_APPLIED)
        // A binding in the SWITCHING phase whose only operation is in the NOT_APPLIED state.
        val switching = DavDeviceBinding("b", source, BOTH, DavDevicePhase.SWITCHING, operations = listOf(operation))
        // An undecodable payload gives no abort or rollback; a not applied operation can be retried.
        assertEquals(DavDeviceDirectionActions(retry = true), davDeviceDirectionActions(switching))
        // Once the same binding is ACTIVE, the result equals a DavDeviceDirectionActions built
        // with no arguments.
        assertEquals(DavDeviceDirectionActions(), davDeviceDirectionActions(switching.copy(phase = DavDevicePhase.ACTIVE)))
    }

    @Test
    fun calendarCopiesLeaveWithTheAccountOnlyWithoutMailOrWhenCalDavIsRemoved() {
        val account = AccountDraft("user@localhost", "user", "pass", "127.0.0.1", 3993, "127.0.0.1", 3465, "https://localhost:5232/user/devcalset/")
        // The account has mail servers configured, so its device copies go only when just CalDAV
        // is removed; with false they stay.
        assertTrue(davDeviceCalendarsRemovedWithAccount(account, removingCalDavOnly = true))
        assertFalse(davDeviceCalendarsRemovedWithAccount(account, removingCalDavOnly = false))
        // Reply problems are matched before the broader pending rule.
        assertEquals("dav_device.reply_handoff_pending", davDeviceCalendarProblemLabel("device.calendar.reply_handoff_pending"))
    }
}
