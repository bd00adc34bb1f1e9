package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.userTimeZoneChanges

/**
 * The start's question for the user time zone: the stored setting is read again on every change
 * ([UserTimeZoneCollector], which also sets the planning zone), and [UserTimeZoneOnboarding] asks
 * once the first read is done.
 */
@Composable
internal fun UserTimeZoneStartup(preferences: PreferencesStore) {
    val diagnosticService = remember { defaultDiagnosticService() }
    // The collector writes into this same remembered state object, and the onboarding below reads
    // its current value. The value is default MailPreferences until the first revision is
    // collected.
    val mailPreferences = remember { mutableStateOf(MailPreferences()) }
    // Stays false until the first revision has been handled, so the onboarding never decides on
    // the default preferences.
    var ready by remember { mutableStateOf(false) }
    // Keyed on the store: a different store cancels the collection and starts it again with a new
    // collector.
    LaunchedEffect(preferences) {
        val collector = UserTimeZoneCollector(preferences, diagnosticService, mailPreferences)
        userTimeZoneChanges.collect { revision ->
            collector.emit(revision)
            ready = true
        }
    }
    UserTimeZoneOnboarding(mailPreferences.value.userTimeZone, ready)
}
