/*
 * Shares a calendar mail access flag, an account plan and a membership with composables through
 * static composition locals, and keeps a live membership state. The membership shows the saved
 * session's plan first, then polls the controller. A new session revision restarts polling but
 * keeps the last value; a new controller or identity revision resets to defaults.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudIdentityChanges
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

val LocalCalendarMailAccess = staticCompositionLocalOf { false }

val LocalMorgaAccountPlan = staticCompositionLocalOf { "free" }

val LocalMorgaAccountMembership = staticCompositionLocalOf { MorgaAccountMembership() }

@Composable
fun rememberMorgaAccountMembership(controller: MorgaCloudController): MorgaAccountMembership {
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    val identityRevision by morgaCloudIdentityChanges.collectAsState()
    // Keying on controller and identity discards the remembered state, so the membership for one
    // identity is not carried over to the next.
    return key(controller, identityRevision) {
        // A change in sessionRevision only relaunches this producer; the held value stays until
        // the loop overwrites it.
        produceState(initialValue = MorgaAccountMembership(), sessionRevision) {
            val accountPlan = controller.loadSavedSession()?.accountPlan ?: "free"
            // The saved plan is shown before the first network refresh finishes, and copy keeps
            // the other fields as they are.
            value = value.copy(plan = accountPlan)
            // Refresh the membership once a minute, falling back to the saved session's plan.
            while (isActive) {
                // A null refresh gives a membership with only the saved plan, or "free", and every
                // other field at its default.
                value = controller.refreshAccountMembership() ?: MorgaAccountMembership(
                    plan = controller.loadSavedSession()?.accountPlan ?: "free"
                )
                delay(60_000)
            }
        }.value
    }
}
