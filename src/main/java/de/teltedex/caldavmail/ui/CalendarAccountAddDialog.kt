/*
 * Builds the dialog for adding a calendar-only account: the user enters a display name, username,
 * server URL and password, checks them with a connection test, and saves. Every edit to a
 * credential field clears the discovered calendars, the test result and the error, so nothing
 * shown comes from older input. The test runs in a coroutine that first checks the connection and,
 * only if that succeeds, discovers the calendars. The draft is rebuilt from the current state on
 * every recomposition and goes to onCreate unchanged. DavServerSuggestion looks up a server for
 * the address after a pause in typing, and ConnectionResultCard prints one test outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountConnectionTester
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.ConnectionCheckState
import de.teltedex.caldavmail.domain.DavService
import de.teltedex.caldavmail.domain.calDavProviderSetupHint
import de.teltedex.caldavmail.domain.lookupDavEndpointSuggestion
import de.teltedex.caldavmail.domain.newCalendarRecordId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun CalendarAccountAddDialog(
    connectionTester: AccountConnectionTester,
    calendarDiscovery: AccountCalendarDiscovery,
    onDismiss: () -> Unit,
    onCreate: (AccountDraft) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Remembered so the id stays the same across recompositions, and the tested draft and the
    // saved draft carry the same id.
    val accountId = remember { "calendar-${newCalendarRecordId()}" }
    // Remembered so the same lookup function is passed to DavServerSuggestion on every
    // recomposition.
    val endpointPresetLookup = remember<suspend (String) -> String?> {
        { email -> lookupDavEndpointSuggestion(email, DavService.CALENDAR) }
    }
    // Null means the user has not typed a name yet. A name typed and then cleared stays as "", so
    // the discovered name does not come back.
    var name by remember { mutableStateOf<String?>(null) }
    var username by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loadedCalendars by remember { mutableStateOf<List<CalendarCollection>>(emptyList()) }
    var testResult by remember { mutableStateOf<ConnectionCheckState?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var wizardBusy by remember { mutableStateOf(false) }
    // If discovery finds exactly one calendar named "Work", the field shows "Work" until the user
    // edits it. With zero or two calendars it stays empty, and saving stays disabled until a name
    // is typed.
    val displayName = name ?: loadedCalendars.singleOrNull()?.displayName.orEmpty()

    // The positional mail fields are filled with empty strings and fixed numbers. The default
    // invitation calendar is the first discovered calendar's URL, or empty if none was discovered.
    val calendarDraft = AccountDraft(
        "", "", "", "", 993, "", 465,
        calendarUrl = url.trim(),
        calendarUsername = username.trim(),
        calendarPassword = password,
        calendarCollections = loadedCalendars,
        defaultInvitationCalendarUrl = loadedCalendars.firstOrNull()?.url.orEmpty(),
        accountId = accountId,
        displayName = displayName.trim(),
        category = AccountCategory.CALENDAR_ONLY,
    )

    SettingsPageDialog(
        title = { Text(tr("account.add")) },
        onDismissRequest = { if (!wizardBusy) onDismiss() },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !wizardBusy,
                    label = { Text(tr("account.display_name")) },
                    singleLine = true,
                )
                // Changing the username also restarts the server lookup in DavServerSuggestion,
                // because that lookup is keyed to this value.
                OutlinedTextField(
                    value = username,
                    onValueChange = {
                        username = it
                        loadedCalendars = emptyList()
                        testResult = null
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !wizardBusy,
                    label = { Text(tr("account.username")) },
                    placeholder = { Text("name@example.com") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // A suggestion is shown only while it differs from the trimmed URL. Taking it
                // replaces the URL and clears the earlier outcome, as a manual edit does.
                DavServerSuggestion(
                    emailAddress = username,
                    currentUrl = url,
                    onLookup = endpointPresetLookup,
                    onResolved = {
                        // A different server invalidates the password entered so far.
                        if (url.isNotBlank() && url.trim() != it) password = ""
                        url = it
                        loadedCalendars = emptyList()
                        testResult = null
                        error = null
                    },
                    enabled = !wizardBusy,
                )
                OutlinedTextField(
                    value = url,
                    onValueChange = {
                        url = it
                        loadedCalendars = emptyList()
                        testResult = null
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !wizardBusy,
                    label = { Text(tr("account.calendar_url")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                // A setup hint appears under the password only when calDavProviderSetupHint
                // returns a key for this URL and username. The key is then passed through tr.
                AccountPasswordField(
                    value = password,
                    onValueChange = {
                        password = it
                        loadedCalendars = emptyList()
                        testResult = null
                        error = null
                    },
                    label = { Text(tr("account.password")) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !wizardBusy,
                    supportingText = calDavProviderSetupHint(url, username)?.let { hint ->
                        { Text(tr(hint)) }
                    },
                )
                // Clearing the old outcome before launching means a failed run never shows results
                // from an earlier test. While the test runs, wizardBusy disables every field,
                // every button and dismissal.
                TextButton(
                    enabled = !wizardBusy && url.isNotBlank() && username.isNotBlank() && password.isNotBlank(),
                    onClick = {
                        loadedCalendars = emptyList()
                        testResult = null
                        error = null
                        wizardBusy = true
                        scope.launch {
                            try {
                                // Test without any preselected calendar.
                                val testedAccount = calendarDraft.copy(
                                    calendarCollections = emptyList(),
                                    defaultInvitationCalendarUrl = "",
                                )
                                // Only the CalDAV part of the tester's result is used.
                                val calDavResult = connectionTester.test(testedAccount).calDav
                                testResult = calDavResult
                                if (calDavResult.success) {
                                    // Calendars are discovered only after a successful test. A
                                    // failed test leaves the list empty, and the card shows the
                                    // server's detail instead.
                                    loadedCalendars = calendarDiscovery.discover(testedAccount)
                                }
                            } catch (cancelled: CancellationException) {
                                // Cancellation is rethrown so the coroutine stops when the dialog
                                // leaves composition, instead of being shown as an error.
                                throw cancelled
                            } catch (throwable: Exception) {
                                testResult = null
                                error = safeUiError(throwable)
                            } finally {
                                // Runs on success, failure and cancellation, so the form cannot
                                // stay locked.
                                wizardBusy = false
                            }
                        }
                    },
                ) { Text(tr("account.test_calendar")) }
                // The bar is shown only while the test coroutine runs.
                if (wizardBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                testResult?.let { ConnectionResultCard("CalDAV", it) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !wizardBusy && username.isNotBlank() && url.isNotBlank() && password.isNotBlank() && displayName.isNotBlank(),
                onClick = { onCreate(calendarDraft) },
            ) { Text(tr("account.save_continue_sync")) }
        },
        dismissButton = {
            TextButton(enabled = !wizardBusy, onClick = onDismiss) { Text(tr("action.cancel")) }
        },
    )
}

/**
 * Offers the CalDAV server found for the address (SRV/well-known lookup); a click takes it into
 * the URL field.
 */
@Composable
internal fun DavServerSuggestion(
    emailAddress: String,
    currentUrl: String,
    onLookup: suspend (String) -> String?,
    onResolved: (String) -> Unit,
    enabled: Boolean,
) {
    // Keyed to the address, so a changed address starts with no suggestion, even before the effect
    // runs.
    var suggestion by remember(emailAddress) { mutableStateOf<String?>(null) }
    LaunchedEffect(emailAddress) {
        suggestion = null
        // Without an '@' there is nothing to look up, so no button is shown.
        if ('@' !in emailAddress) return@LaunchedEffect
        delay(600)
        // A failed lookup becomes null, which hides the button instead of showing an error.
        suggestion = try {
            onLookup(emailAddress.trim())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
    }
    // The button is hidden once the suggestion already equals the trimmed URL, for example right
    // after the user accepts it.
    suggestion?.takeIf { it != currentUrl.trim() }?.let { url ->
        TextButton(enabled = enabled, onClick = { onResolved(url) }) { Text(url) }
    }
}

/** The outcome of one connection test: the service name, then OK or the server's answer. */
@Composable
internal fun ConnectionResultCard(service: String, state: ConnectionCheckState) {
    // A success reads "CalDAV: OK", and a failure with detail "Unauthorized" and status 401 reads
    // "CalDAV: Unauthorized (HTTP 401)". The status is also added on success whenever it is
    // present.
    Text(
        "$service: " + (if (state.success) "OK" else state.detail) +
            (state.statusCode?.let { " (HTTP $it)" } ?: ""),
        color = if (state.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
    )
}
