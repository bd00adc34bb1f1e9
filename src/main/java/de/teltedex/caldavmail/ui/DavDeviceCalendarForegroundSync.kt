/*
 * Repeats device calendar sync while the app is ready and foreground polling reports visible,
 * waiting one minute between rounds; the loop lives in a composition effect and ends when it is
 * cancelled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.foregroundMailPolling

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

@Composable
fun DavDeviceCalendarForegroundSync(
    ready: Boolean,
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
) {
    val visible by foregroundMailPolling.collectAsState()
    // A change to any key cancels the running loop and starts the effect again.
    LaunchedEffect(ready, visible, accounts, preferences.calendarSyncIntervalMinutes) {
        if (!ready || !visible) {
            return@LaunchedEffect
        }
        val runtime = defaultDavDeviceCalendarRuntime()
        while (true) {
            try {
                runtime.run(preferences)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed round is skipped; the next one runs after the delay.
            }
            delay(60_000)
        }
    }
}
