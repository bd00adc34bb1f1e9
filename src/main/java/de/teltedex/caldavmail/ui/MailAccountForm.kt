package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountAuthentication
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountProvider
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.ProviderConnectionProfile
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.defaultAccountProviderDiscovery
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultConnectionTester
import de.teltedex.caldavmail.domain.mailProfileForAutofill
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The mail account form: address, sign-in, the IMAP and SMTP servers and the CalDAV calendar URL
 * (signed in with the mail login). "Detect" fills the servers from the provider discovery, "Test"
 * checks both connections, "Test calendar" finds the calendar collections and "Save" stores the
 * account as the active one; the settings' ACCOUNTS tab and the first start show it.
 */
@Composable
internal fun MailAccountForm(
    modifier: Modifier = Modifier,
    initial: AccountDraft? = null,
    onSaved: (AccountDraft) -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val emailState = remember { mutableStateOf(initial?.emailAddress.orEmpty()) }
    var email by emailState
    var username by remember { mutableStateOf(initial?.username.orEmpty()) }
    var password by remember { mutableStateOf(initial?.password.orEmpty()) }
    var imapHost by remember { mutableStateOf(initial?.imapHost.orEmpty()) }
    var imapPort by remember { mutableStateOf((initial?.imapPort ?: 993).toString()) }
    var smtpHost by remember { mutableStateOf(initial?.smtpHost.orEmpty()) }
    var smtpPort by remember { mutableStateOf((initial?.smtpPort ?: 465).toString()) }
    val calendarUrlState = remember { mutableStateOf(initial?.calendarUrl.orEmpty()) }
    var calendarUrl by calendarUrlState
    val calendarCollections = remember { mutableStateOf(initial?.calendarCollections.orEmpty()) }
    val defaultInvitationCalendarUrl = remember { mutableStateOf(initial?.defaultInvitationCalendarUrl.orEmpty()) }
    val discoveringCalendars = remember { mutableStateOf(false) }
    val editingAccountEmail = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    var googleSignIn by remember { mutableStateOf(false) }
    val googleLinked = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Typing the address detects the provider after a short pause and fills the servers, unless
    // they were edited by hand (an existing account's servers count as such).
    val detectingProvider = remember { mutableStateOf(false) }
    val providerProfiles = remember { mutableStateOf(emptyList<ProviderConnectionProfile>()) }
    val proposedCalendarEndpoint = remember { mutableStateOf<String?>(null) }
    val mailServerManuallyEdited = remember { mutableStateOf(initial != null) }
    val providerStatus = remember { mutableStateOf<String?>(null) }
    val autoFilledProfile = remember { mutableStateOf<ProviderConnectionProfile?>(null) }
    val providerDiscovery = remember { defaultAccountProviderDiscovery() }
    LaunchedEffect(email) {
        detectProvider(
            email.trim().takeIf { '@' in it },
            providerDiscovery,
            i18n,
            { profile, _ ->
                imapHost = profile.imapHost
                imapPort = profile.imapPort.toString()
                smtpHost = profile.smtpHost
                smtpPort = profile.smtpPort.toString()
                profile.suggestedUsername?.let { username = it }
            },
            detectingProvider, emailState, providerProfiles, proposedCalendarEndpoint, mailServerManuallyEdited,
            providerStatus, autoFilledProfile,
        )
    }

    fun draft(): AccountDraft = (initial ?: AccountDraft("", "", "", "", 993, "", 465, "")).copy(
        emailAddress = email.trim(),
        username = username.trim().ifBlank { email.trim() },
        password = password,
        imapHost = imapHost.trim(),
        imapPort = imapPort.trim().toIntOrNull() ?: 993,
        smtpHost = smtpHost.trim(),
        smtpPort = smtpPort.trim().toIntOrNull() ?: 465,
        calendarUrl = calendarUrl,
        calendarCollections = calendarCollections.value,
        defaultInvitationCalendarUrl = defaultInvitationCalendarUrl.value,
        category = AccountCategory.MAIL_AND_CALENDAR,
    )
    SideEffect { editingAccountEmail.value = draft().accountKey() }
    suspend fun discoverCalendars() {
        discoveringCalendars.value = true
        AccountCalendarDiscoveryTask(
            defaultCalendarDiscovery(), draft(), i18n, editingAccountEmail, calendarUrlState,
            calendarCollections, defaultInvitationCalendarUrl, statusState, discoveringCalendars,
        )
    }
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = ""
        status = ""
        scope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                error = cause.safeUiError()
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("account.mail_setup"), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(email, { email = it }, label = { Text(tr("account.email")) }, singleLine = true, modifier = Modifier.width(420.dp))
        OutlinedTextField(username, { username = it }, label = { Text(tr("account.username")) }, singleLine = true, modifier = Modifier.width(420.dp))
        OutlinedTextField(
            password, { password = it }, label = { Text(tr("account.password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(420.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(imapHost, { imapHost = it; mailServerManuallyEdited.value = true }, label = { Text(tr("account.imap_host")) }, singleLine = true, modifier = Modifier.width(300.dp))
            OutlinedTextField(imapPort, { imapPort = it }, label = { Text(tr("account.port")) }, singleLine = true, modifier = Modifier.width(112.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(smtpHost, { smtpHost = it; mailServerManuallyEdited.value = true }, label = { Text(tr("account.smtp_host")) }, singleLine = true, modifier = Modifier.width(300.dp))
            OutlinedTextField(smtpPort, { smtpPort = it }, label = { Text(tr("account.port")) }, singleLine = true, modifier = Modifier.width(112.dp))
        }
        // A changed URL drops the collections found for the old one.
        OutlinedTextField(
            calendarUrl, { calendarUrl = it.trim(); calendarCollections.value = emptyList() },
            label = { Text(tr("account.calendar_url")) }, singleLine = true, modifier = Modifier.width(420.dp),
        )
        if (calendarCollections.value.isNotEmpty()) {
            Text(calendarCollections.value.joinToString { it.displayName.ifBlank { it.url } }, style = MaterialTheme.typography.bodySmall)
        }
        if (busy || detectingProvider.value || discoveringCalendars.value) LinearProgressIndicator(Modifier.width(420.dp))
        providerStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (status.isNotBlank()) Text(status)
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(enabled = !busy && email.contains('@'), onClick = {
                run {
                    val profile = defaultAccountProviderDiscovery().discover(email).mailProfileForAutofill()
                    if (profile == null) {
                        status = i18n.text("account.provider_unknown")
                    } else {
                        imapHost = profile.imapHost
                        imapPort = profile.imapPort.toString()
                        smtpHost = profile.smtpHost
                        smtpPort = profile.smtpPort.toString()
                        profile.suggestedUsername?.let { username = it }
                    }
                }
            }) { Text(tr("account.detect")) }
            TextButton(enabled = !busy && imapHost.isNotBlank(), onClick = {
                run {
                    val summary = defaultConnectionTester().test(draft())
                    status = "IMAP: ${summary.imap.detail} · SMTP: ${summary.smtp.detail}"
                }
            }) { Text(tr("account.test")) }
            TextButton(enabled = !busy && calendarUrl.isNotBlank(), onClick = { run { discoverCalendars() } }) {
                Text(tr("account.test_calendar"))
            }
            Button(enabled = !busy && email.contains('@') && imapHost.isNotBlank() && smtpHost.isNotBlank(), onClick = {
                run {
                    // A calendar URL is saved with its collections, found here if not yet tested.
                    if (calendarUrl.isNotBlank() && calendarCollections.value.isEmpty()) discoverCalendars()
                    val account = draft()
                    defaultAccountStore().save(account)
                    onSaved(account)
                }
            }) { Text(tr("common.save")) }
            onCancel?.let { cancel -> TextButton(enabled = !busy, onClick = cancel) { Text(tr("common.cancel")) } }
        }
        // Gmail addresses sign in with Google instead of a password (the account then uses the
        // fixed Gmail servers).
        val google = draft().copy(provider = AccountProvider.GOOGLE, authentication = AccountAuthentication.OAUTH2)
        if (email.substringAfter('@', "").lowercase() in setOf("gmail.com", "googlemail.com")) {
            androidx.compose.runtime.LaunchedEffect(email) { checkGoogleLinked(google, googleLinked) }
            TextButton(enabled = !busy, onClick = { googleSignIn = true }) {
                Text(tr(if (googleLinked.value) "account.service_available" else "account.google_connect"))
            }
        }
        if (googleSignIn) {
            GoogleMailSignInDialog(
                account = google,
                onDismiss = { googleSignIn = false },
                onLinked = {
                    googleSignIn = false
                    googleLinked.value = true
                    run {
                        defaultAccountStore().save(google)
                        onSaved(google)
                    }
                },
            )
        }
    }
}

/**
 * The mail accounts of the settings' ACCOUNTS tab: each account with its edit and remove actions,
 * and the form for a new one. Removing drops the account, its queued mail and its credentials.
 */
@Composable
internal fun MailAccountsSettings() {
    val scope = rememberCoroutineScope()
    val store = remember { defaultAccountStore() }
    var revision by remember { mutableStateOf(0) }
    var accounts by remember { mutableStateOf<List<AccountDraft>>(emptyList()) }
    var editing by remember { mutableStateOf<AccountDraft?>(null) }
    var adding by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    androidx.compose.runtime.LaunchedEffect(revision) {
        accounts = try {
            store.list().filter { it.supportsMail() }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.safeUiError()
            emptyList()
        }
    }
    val current = editing
    if (current != null || adding) {
        // The settings page scrolls already; a bounded height keeps the form's own scroll valid.
        MailAccountForm(
            modifier = Modifier.heightIn(max = 900.dp),
            initial = current,
            onSaved = { editing = null; adding = false; revision++ },
            onCancel = { editing = null; adding = false },
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        accounts.forEach { account ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(accountKey(account), modifier = Modifier.width(320.dp).padding(top = 12.dp))
                TextButton(onClick = { editing = account }) { Text(tr("outbox.edit")) }
                TextButton(onClick = {
                    scope.launch {
                        try {
                            store.remove(account.emailAddress, keepCalendar = false)
                            defaultMailOutbox().removeAccount(accountKey(account))
                            revision++
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            error = cause.safeUiError()
                        }
                    }
                }) { Text(tr("account.delete")) }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Button(onClick = { adding = true }) { Text(tr("account.add")) }
    }
}
