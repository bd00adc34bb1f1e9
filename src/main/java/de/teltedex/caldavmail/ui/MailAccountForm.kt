/*
 * Builds the settings screens for mail accounts. MailAccountForm edits one AccountDraft held in
 * local states and rebuilds it with draft() whenever it tests, saves or maps folders. Its run
 * helper lets only one action run at a time and shows any failure on the error line.
 * MailAccountsSettings lists the stored accounts and swaps in the account form or the signature
 * form; after a save it reloads the list and loads the saved account's mailbox once.
 * AccountInboxStates holds the inbox states that the save, update and remove calls share, so they
 * can stop and restart the active account's inbox load.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountAuthentication
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountProvider
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DEFAULT_SYNC_INTERVAL_MINUTES
import de.teltedex.caldavmail.domain.MANUAL_SYNC_INTERVAL_MINUTES
import de.teltedex.caldavmail.domain.normalizeSyncIntervalMinutes
import de.teltedex.caldavmail.domain.syncIntervalOptionsMinutes
import de.teltedex.caldavmail.domain.ProviderConnectionProfile
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.MailSignatureUsage
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultMailboxReader
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.accountLabel
import de.teltedex.caldavmail.domain.defaultAccountProviderDiscovery
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultConnectionTester
import de.teltedex.caldavmail.domain.MailAccountConnectionResult
import de.teltedex.caldavmail.domain.testMailAccountConnections
import de.teltedex.caldavmail.domain.withVerifiedMailServices
import de.teltedex.caldavmail.domain.mailProfileForAutofill
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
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
    save: suspend (AccountDraft) -> Unit = { defaultAccountStore().save(it) },
) {
    // Actions started by run live in the composition's scope and are cancelled when the form
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val calendarMailAccess = LocalCalendarMailAccess.current
    // The address is kept as a State object as well as delegated, because detectProvider takes the
    // state object itself.
    val emailState = remember { mutableStateOf(initial?.emailAddress.orEmpty()) }
    var email by emailState
    var username by remember { mutableStateOf(initial?.username.orEmpty()) }
    var password by remember { mutableStateOf(initial?.password.orEmpty()) }
    var imapHost by remember { mutableStateOf(initial?.imapHost.orEmpty()) }
    // Ports are edited as text; draft() falls back to 993 and 465 when the text is not a number.
    var imapPort by remember { mutableStateOf((initial?.imapPort ?: 993).toString()) }
    var smtpHost by remember { mutableStateOf(initial?.smtpHost.orEmpty()) }
    var smtpPort by remember { mutableStateOf((initial?.smtpPort ?: 465).toString()) }
    // Kept as a State object so the calendar discovery task can receive the URL state directly.
    val calendarUrlState = remember { mutableStateOf(initial?.calendarUrl.orEmpty()) }
    var calendarUrl by calendarUrlState
    val calendarCollections = remember { mutableStateOf(initial?.calendarCollections.orEmpty()) }
    val defaultInvitationCalendarUrl = remember { mutableStateOf(initial?.defaultInvitationCalendarUrl.orEmpty()) }
    var mailboxOverrides by remember { mutableStateOf(initial?.mailboxOverrides.orEmpty()) }
    // A stored interval goes through normalizeSyncIntervalMinutes before it is shown; a new
    // account starts from DEFAULT_SYNC_INTERVAL_MINUTES.
    var syncInterval by remember { mutableStateOf(normalizeSyncIntervalMinutes(initial?.mailSyncIntervalMinutes ?: DEFAULT_SYNC_INTERVAL_MINUTES)) }
    var syncIntervalOpen by remember { mutableStateOf(false) }
    val folderReader = remember { defaultMailboxReader() }
    val discoveringCalendars = remember { mutableStateOf(false) }
    // Holds the draft last tested together with its result. Save uses the result only while
    // draft() still equals that draft, so any later edit needs a new test.
    val checkedServices = remember { mutableStateOf<Pair<AccountDraft, MailAccountConnectionResult>?>(null) }
    // Refreshed with the draft's account key after every composition and passed to the calendar
    // discovery.
    val editingAccountEmail = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    var googleSignIn by remember { mutableStateOf(false) }
    val googleLinked = remember { mutableStateOf(false) }
    var microsoftSignIn by remember { mutableStateOf(false) }
    val microsoftLinked = remember { mutableStateOf(false) }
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
    // The username and the servers stand under "Mail server settings": a profile the user asks for
    // opens them where it suggests a username and closes them for Microsoft (signed in by device code).
    val disclosure = remember { SettingsDisclosureGroup() }
    // Overwrites all four server fields, and the username only when the profile suggests one. Both
    // the automatic detection and the Detect button call this; userInitiated tells the disclosure
    // group which of the two it is.
    fun applyProfile(profile: ProviderConnectionProfile, userInitiated: Boolean) {
        imapHost = profile.imapHost
        imapPort = profile.imapPort.toString()
        smtpHost = profile.smtpHost
        smtpPort = profile.smtpPort.toString()
        profile.suggestedUsername?.let { username = it }
        disclosure.applyMailProviderDisclosure(profile.provider, profile.suggestedUsername, userInitiated)
    }
    // Restarts on every change of the address, cancelling the detection still running for the
    // previous text. An address without @ is passed as null.
    LaunchedEffect(email) {
        detectProvider(
            email.trim().takeIf { '@' in it },
            providerDiscovery,
            i18n,
            ::applyProfile,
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
        mailboxOverrides = mailboxOverrides,
        mailSyncIntervalMinutes = syncInterval,
    )
    // SideEffect runs after each successful composition, so the key follows every edit of the
    // address and the username.
    SideEffect { editingAccountEmail.value = draft().accountKey() }
    // Turns the progress bar on before the discovery starts. The task receives the flag together
    // with the states it fills.
    suspend fun discoverCalendars() {
        discoveringCalendars.value = true
        AccountCalendarDiscoveryTask(
            defaultCalendarDiscovery(), draft(), i18n, editingAccountEmail, calendarUrlState,
            calendarCollections, defaultInvitationCalendarUrl, statusState, discoveringCalendars,
        )
    }
    // A second action is ignored while one is running. The previous status and error are cleared
    // before the new action starts.
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = ""
        status = ""
        scope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                // A cancellation is rethrown so the coroutine ends as cancelled and is not
                // reported as an error.
                throw cause
            } catch (cause: Exception) {
                error = cause.safeUiError()
            } finally {
                // Runs whatever the outcome, so the buttons are enabled again after both a failure
                // and a cancellation.
                busy = false
            }
        }
    }

    // The column scrolls itself; MailAccountsSettings limits its height because the settings page
    // also scrolls.
    Column(
        modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("account.mail_setup"), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(email, { email = it }, label = { Text(tr("account.email")) }, singleLine = true, modifier = Modifier.width(420.dp))
        OutlinedTextField(
            password, { password = it }, label = { Text(tr("account.password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(420.dp),
        )
        Box(Modifier.width(420.dp)) {
            // The section's title key also serves as its id in the disclosure group.
            SettingsDisclosureHeader(tr(MailServerDetails), disclosure.openSection == MailServerDetails) { disclosure.toggle(MailServerDetails) }
        }
        if (disclosure.openSection == MailServerDetails) {
            OutlinedTextField(username, { username = it }, label = { Text(tr("account.username")) }, singleLine = true, modifier = Modifier.width(420.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editing either host marks the servers as edited by hand, which stops later
                // automatic detection from replacing them. Port edits don't set this mark.
                OutlinedTextField(imapHost, { imapHost = it; mailServerManuallyEdited.value = true }, label = { Text(tr("account.imap_host")) }, singleLine = true, modifier = Modifier.width(300.dp))
                OutlinedTextField(imapPort, { imapPort = it }, label = { Text(tr("account.port")) }, singleLine = true, modifier = Modifier.width(112.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(smtpHost, { smtpHost = it; mailServerManuallyEdited.value = true }, label = { Text(tr("account.smtp_host")) }, singleLine = true, modifier = Modifier.width(300.dp))
                OutlinedTextField(smtpPort, { smtpPort = it }, label = { Text(tr("account.port")) }, singleLine = true, modifier = Modifier.width(112.dp))
            }
        }
        // A changed URL drops the collections found for the old one.
        OutlinedTextField(
            calendarUrl, { calendarUrl = it.trim(); calendarCollections.value = emptyList() },
            label = { Text(tr("account.calendar_url")) }, singleLine = true, modifier = Modifier.width(420.dp),
        )
        // A collection with a blank name is listed by its URL.
        if (calendarCollections.value.isNotEmpty()) {
            Text(calendarCollections.value.joinToString { it.displayName.ifBlank { it.url } }, style = MaterialTheme.typography.bodySmall)
        }
        // The saved account's calendars with their device calendar sync (none where the device has no calendars).
        initial?.let { DavDeviceCalendarAccountSettings(it) }
        // Which server folders serve as inbox, drafts, sent and trash (automatic unless chosen).
        if (imapHost.isNotBlank() && email.contains('@')) {
            // The mapping gets a function instead of a draft, so it reads the current fields each
            // time it needs them.
            AccountMailboxMapping({ draft() }, folderReader, mailboxOverrides) { mailboxOverrides = it }
        }
        // How often the mail list refreshes the open folder by itself (0: only on request).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("settings.sync_interval"))
            Box {
                // The button shows the chosen interval with the same label the menu items use.
                TextButton(onClick = { syncIntervalOpen = true }) { Text(syncIntervalLabel(syncInterval)) }
                DropdownMenu(expanded = syncIntervalOpen, onDismissRequest = { syncIntervalOpen = false }) {
                    syncIntervalOptionsMinutes.forEach { minutes ->
                        DropdownMenuItem(text = { Text(syncIntervalLabel(minutes)) }, onClick = { syncInterval = minutes; syncIntervalOpen = false })
                    }
                }
            }
        }
        // A single bar covers a running action, a provider detection and a calendar discovery.
        if (busy || detectingProvider.value || discoveringCalendars.value) LinearProgressIndicator(Modifier.width(420.dp))
        providerStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (status.isNotBlank()) Text(status)
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Detect runs a new discovery and applies the result as user-initiated, which also
            // replaces servers edited by hand. When no mail profile is found, only the status line
            // changes.
            TextButton(enabled = !busy && email.contains('@'), onClick = {
                run {
                    val profile = defaultAccountProviderDiscovery().discover(email).mailProfileForAutofill()
                    if (profile == null) {
                        status = i18n.text("account.provider_unknown")
                    } else {
                        applyProfile(profile, true)
                    }
                }
            }) { Text(tr("account.detect")) }
            TextButton(enabled = !busy && imapHost.isNotBlank(), onClick = {
                run {
                    // IMAP, SMTP, the calendar and the address book behind the address are checked together;
                    // a save of the unchanged draft takes over what was found.
                    val tested = draft()
                    // The copy in tested is what checkedServices is compared against when the
                    // account is saved.
                    val result = testMailAccountConnections(tested, defaultConnectionTester(), defaultCalendarDiscovery())
                    checkedServices.value = tested to result
                    // The IMAP and SMTP details are shown as they are, while the calendar and
                    // contacts details are translated as keys.
                    status = "IMAP: ${result.imap.detail} · SMTP: ${result.smtp.detail} · " +
                        "${i18n.text("nav.calendar")}: ${i18n.text(result.calendar.detail)} · ${i18n.text("nav.contacts")}: ${i18n.text(result.contacts.detail)}"
                }
            }) { Text(tr("account.test")) }
            TextButton(enabled = !busy && calendarUrl.isNotBlank(), onClick = { run { discoverCalendars() } }) {
                Text(tr("account.test_calendar"))
            }
            // Save needs an address with @ and both hosts; the ports fall back to their defaults
            // in draft().
            Button(enabled = !busy && email.contains('@') && imapHost.isNotBlank() && smtpHost.isNotBlank(), onClick = {
                run {
                    // A calendar URL is saved with its collections, found here if not yet tested.
                    if (calendarUrl.isNotBlank() && calendarCollections.value.isEmpty()) discoverCalendars()
                    // Compares the whole draft, so a test result made before any later edit is
                    // dropped.
                    val checked = checkedServices.value?.takeIf { it.first == draft() }?.second
                    // finishSavingAccount hands its result to the callback below, and finished
                    // stays null unless that callback runs. The mutableStateOf values created
                    // inline in the call are held by nothing else in this form.
                    var finished: AccountDraft? = null
                    // With calendar mail access the account takes the provider's calendar, else the local MOrga calendar.
                    finishSavingAccount(
                        calendarMailAccess, 0, { finished = it }, checked?.let { draft().withVerifiedMailServices(it) } ?: draft(), checked,
                        mutableStateOf(true), mutableStateOf(0), mutableStateOf(null), defaultCalendarDiscovery(), proposedCalendarEndpoint,
                        mutableStateOf(false),
                    )
                    // Nothing is stored when no account was handed back. save runs before onSaved,
                    // so a failing save ends on the error line and onSaved is skipped.
                    finished?.let { save(it); onSaved(it) }
                }
            }) { Text(tr("common.save")) }
            // Cancel is shown only when the caller passes a cancel handler, and it is disabled
            // while an action runs.
            onCancel?.let { cancel -> TextButton(enabled = !busy, onClick = cancel) { Text(tr("common.cancel")) } }
        }
        // Gmail addresses sign in with Google instead of a password (the account then uses the
        // fixed Gmail servers).
        val google = draft().copy(provider = AccountProvider.GOOGLE, authentication = AccountAuthentication.OAUTH2)
        // Only the part after the first @ is compared, in lower case; an address without @ gives
        // an empty domain and no Google button.
        if (email.substringAfter('@', "").lowercase() in setOf("gmail.com", "googlemail.com")) {
            // Keyed on the address, so the stored Google link is checked again whenever the
            // address changes.
            androidx.compose.runtime.LaunchedEffect(email) { checkGoogleLinked(google, googleLinked) }
            TextButton(enabled = !busy, onClick = { googleSignIn = true }) {
                Text(tr(if (googleLinked.value) "account.service_available" else "account.google_connect"))
            }
        }
        // Microsoft addresses (as the provider detection finds them) sign in by device code.
        val microsoft = draft().copy(provider = AccountProvider.MICROSOFT, authentication = AccountAuthentication.OAUTH2)
        // Shown only after provider detection has returned a Microsoft profile for the address.
        if (providerProfiles.value.any { it.provider == AccountProvider.MICROSOFT }) {
            // Remembered inside the branch: the store is created when the button first appears and
            // is kept while the branch stays composed.
            val microsoftStore = remember { MicrosoftMailCredentialStore(platformSecureTextStorage()) }
            androidx.compose.runtime.LaunchedEffect(email) { checkMicrosoftLinked(microsoft.accountKey(), microsoft.emailAddress, microsoftStore, microsoftLinked) }
            TextButton(enabled = !busy, onClick = { microsoftSignIn = true }) {
                Text(tr(if (microsoftLinked.value) "account.service_available" else "account.microsoft_connect"))
            }
        }
        // The dialog closes by itself after linking, and the account is then saved through run, so
        // the busy and error handling apply.
        if (microsoftSignIn) {
            MicrosoftMailSignInDialog(
                account = microsoft,
                onDismiss = { microsoftSignIn = false },
                onLinked = {
                    microsoftSignIn = false
                    microsoftLinked.value = true
                    run {
                        // Stores the Microsoft copy of the draft: the form's fields are kept, with
                        // provider and authentication switched to Microsoft and OAuth2.
                        save(microsoft)
                        onSaved(microsoft)
                    }
                },
            )
        }
        if (googleSignIn) {
            GoogleMailSignInDialog(
                account = google,
                onDismiss = { googleSignIn = false },
                onLinked = {
                    googleSignIn = false
                    googleLinked.value = true
                    run {
                        // The same path for Google: the draft with the Google provider and OAuth2
                        // is saved and passed to onSaved.
                        save(google)
                        onSaved(google)
                    }
                },
            )
        }
    }
}

/**
 * The accounts of the settings' ACCOUNTS tab: each mail account with its edit and remove actions,
 * a calendar-only one with its remove action, and the form for a new one. Removing drops the account, its queued mail and its credentials.
 */
@Composable
internal fun MailAccountsSettings() {
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val store = remember { defaultAccountStore() }
    // One set of inbox states for this screen, handed to every save, update and remove call below.
    val inbox = remember { AccountInboxStates() }
    val notifier = remember { defaultMailConnectionIssueNotifier() }
    val offlineCache = remember { defaultOfflineCache() }
    val reader = remember { defaultMailboxReader() }
    val diagnostics = remember { defaultDiagnosticService() }
    // Passed into the save and update calls; the background setup prompt shows while it is true.
    val backgroundSetup = remember { mutableStateOf(false) }
    // Each increase reloads the account list. Only the first load, at revision 0, also reads the
    // active account from the store.
    var revision by remember { mutableStateOf(0) }
    val accounts = inbox.accounts.value
    var editing by remember { mutableStateOf<AccountDraft?>(null) }
    var adding by remember { mutableStateOf(false) }
    var signatureOf by remember { mutableStateOf<AccountDraft?>(null) }
    var removing by remember { mutableStateOf<AccountDraft?>(null) }
    val mailboxStatus = remember { mutableStateOf("") }
    val loadingMailbox = remember { mutableStateOf(false) }
    val errorState = inbox.storageStatus
    val error = errorState.value.orEmpty()
    // A failed load keeps the previous list and shows the error through the shared storage status.
    androidx.compose.runtime.LaunchedEffect(revision) {
        try {
            inbox.accounts.value = store.list()
            if (revision == 0) inbox.activeAccount.value = store.load()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            errorState.value = cause.safeUiError()
        }
    }
    if (backgroundSetup.value) MailBackgroundSetupPrompt(onDismiss = { backgroundSetup.value = false })
    // Copied to a local value so the null check holds for the form below.
    val current = editing
    if (current != null || adding) {
        // The settings page scrolls already; a bounded height keeps the form's own scroll valid.
        MailAccountForm(
            modifier = Modifier.heightIn(max = 900.dp),
            initial = current,
            onSaved = { saved ->
                editing = null
                adding = false
                revision++
                // The saved account's mailbox is loaded once: its counts (or why it failed) show below
                // the list, and the mailbox goes into the offline cache (shown at once if it is the active one).
                loadingMailbox.value = true
                scope.launch {
                    // The mailbox load reports each result through this callback. The cache save
                    // runs in a coroutine of its own in the same scope.
                    loadMailboxForAccount(saved, reader, i18n, { account, snapshot ->
                        scope.launch {
                            saveAccountCacheAndActivate(
                                offlineCache, account, snapshot, { _, _, _ -> }, i18n, inbox.activeAccount, inbox.mailboxSnapshot,
                                inbox.mailboxFromCache, errorState,
                            )
                        }
                    }, mailboxStatus, loadingMailbox)
                }
            },
            onCancel = { editing = null; adding = false },
            save = { account ->
                saveConfiguredAccount(
                    account, store, i18n, diagnostics, inbox.activeAccount, inbox.accounts, inbox.mutationRevisions, scope,
                    inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart,
                    inbox.folderLoadJob, inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration,
                    inbox.unreadFilterEnabled, inbox.selectedMailboxId, inbox.selectedMailboxName, inbox.mailboxSnapshot,
                    inbox.mailboxFromCache, inbox.mailboxRefreshing, errorState, offlineCache, { _, _, _ -> }, reader,
                    { mailAccount, snapshot, messages -> notifier.showNewMail(mailAccount, snapshot, messages, i18n.language) },
                    notifier::clear, {}, backgroundSetup,
                )
            },
        )
        // While a form is open, the account list is not composed.
        return
    }
    signatureOf?.let { account ->
        AccountSignatureForm(account, onClose = { signatureOf = null }) { key, transform ->
            scope.launch {
                // Launched outside the signature form, so the update goes on in the settings scope
                // after the form closes.
                updateAccountSettings(
                    store, key, i18n, transform, inbox.accounts, inbox.activeAccount, inbox.mutationRevisions, scope,
                    inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart,
                    inbox.folderLoadJob, inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration,
                    inbox.unreadFilterEnabled, inbox.selectedMailboxId, inbox.selectedMailboxName, inbox.mailboxSnapshot,
                    inbox.mailboxFromCache, inbox.mailboxRefreshing, errorState, offlineCache, { _, _, _ -> }, reader,
                    { mailAccount, snapshot, messages -> notifier.showNewMail(mailAccount, snapshot, messages, i18n.language) },
                    notifier::clear, {}, backgroundSetup,
                )
            }
        }
        // The signature form replaces the list in the same way as the account form.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        accounts.forEach { account ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Mail accounts are listed by their account key, calendar-only ones by
                // accountLabel.
                Text(if (account.supportsMail()) accountKey(account) else account.accountLabel(), modifier = Modifier.width(320.dp).padding(top = 12.dp))
                // A calendar-only account (connected in the calendar, or left by removing a mail account with a calendar) can only be removed here.
                if (account.supportsMail()) TextButton(onClick = { editing = account }) { Text(tr("outbox.edit")) }
                if (account.supportsMail()) TextButton(onClick = { signatureOf = account }) { Text(tr("account.signature")) }
                // Removing asks first; device calendar copies of the account are kept or deleted there.
                if (removing == account) DavDeviceCalendarAccountRemovalDialog(account, !account.supportsMail(), { removing = null }) {
                    // The dialog is closed first and the old mailbox status is cleared before the
                    // removal starts.
                    removing = null
                    mailboxStatus.value = ""
                    // The removal runs in the screen's scope, so the dialog is already gone while
                    // it runs.
                    scope.launch {
                        // Drops the queued mail and the stored account; removing the active one opens the next account's inbox.
                        removeAccountAndReload(
                            account, store, errorState, inbox.accounts, inbox.activeAccount, i18n, inbox.mutationRevisions, scope,
                            inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart,
                            inbox.folderLoadJob, inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration,
                            inbox.unreadFilterEnabled, inbox.selectedMailboxId, inbox.selectedMailboxName, inbox.mailboxSnapshot,
                            inbox.mailboxFromCache, inbox.mailboxRefreshing, offlineCache, { _, _, _ -> }, reader,
                            { mailAccount, snapshot, messages -> notifier.showNewMail(mailAccount, snapshot, messages, i18n.language) },
                            notifier::clear, {},
                        )
                    }
                }
                // Sets removing, so this row shows the removal dialog on the next composition;
                // only one account's dialog can be open at a time.
                TextButton(onClick = { removing = account }) { Text(tr("account.delete")) }
            }
        }
        if (loadingMailbox.value) LinearProgressIndicator(Modifier.width(420.dp))
        if (mailboxStatus.value.isNotBlank()) Text(mailboxStatus.value)
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // Opens an empty form; on the next composition the form replaces the list.
        Button(onClick = { adding = true }) { Text(tr("account.add")) }
    }
}

/**
 * The signature of [account] and where it is used (new mail, replies, forwards); saving goes
 * through [onAccountSettingsUpdate] and closes the form.
 */
@Composable
private fun AccountSignatureForm(
    account: AccountDraft,
    onClose: () -> Unit,
    onAccountSettingsUpdate: (String, (AccountDraft) -> AccountDraft) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // A blank HTML signature is treated as having no HTML.
    val signature = remember(account) { mutableStateOf(MailEditorBody(account.signature, account.signatureHtml.ifBlank { null })) }
    val usage = remember(account) { mutableStateOf(account.signatureUsage) }
    val snapshot = remember(account) { MailEditorSnapshot() }
    // Kept in a state so that SaveSignatureAction receives the snapshot together with a state
    // holding it.
    val activeSnapshot = remember(snapshot) { mutableStateOf(snapshot) }
    val reading = remember { mutableStateOf(false) }
    val formVersion = remember { mutableStateOf(0) }
    // The form closes through this flag: once it turns false, the effect below calls onClose.
    val visible = remember(account) { mutableStateOf(true) }
    val status = remember { mutableStateOf("") }
    // Keyed on the flag, so the effect runs again only when the flag changes.
    androidx.compose.runtime.LaunchedEffect(visible.value) { if (!visible.value) onClose() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("account.signature") + " · " + accountKey(account), style = MaterialTheme.typography.titleMedium)
        SignatureTextEditor(
            signature.value,
            tr("account.signature"),
            !reading.value,
            { signature.value = it },
            Modifier.width(520.dp).heightIn(min = 120.dp, max = 260.dp),
            snapshot,
        )
        // Each checkbox is bound to one MailSignatureUsage flag through a property reference,
        // which is read for the checked state and compared to pick the field to copy.
        listOf(
            "mail.address_compose" to MailSignatureUsage::newMail,
            "mail.reply" to MailSignatureUsage::reply,
            "mail.forward" to MailSignatureUsage::forward,
        ).forEach { (label, flag) ->
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // Two property references to the same property are equal, so the when picks the
                // branch. Any flag other than newMail and reply updates forward.
                androidx.compose.material3.Checkbox(flag.get(usage.value), { on ->
                    usage.value = when (flag) {
                        MailSignatureUsage::newMail -> usage.value.copy(newMail = on)
                        MailSignatureUsage::reply -> usage.value.copy(reply = on)
                        else -> usage.value.copy(forward = on)
                    }
                })
                Text(tr(label))
            }
        }
        if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving is off while reading is true.
            Button(
                enabled = !reading.value,
                onClick = SaveSignatureAction(account, snapshot, scope, reading, formVersion, signature, usage, i18n, visible, activeSnapshot, status, onAccountSettingsUpdate),
            ) { Text(tr("common.save")) }
            // formVersion is shared with SaveSignatureAction; Cancel increases it before the form
            // closes.
            TextButton(onClick = { formVersion.value++; onClose() }) { Text(tr("common.cancel")) }
        }
    }
}

/** The form's section of the username and the IMAP and SMTP servers. */
private const val MailServerDetails = "account.mail_server_details"

/** The label of a check interval: the account form's mail check, a CardDAV book's sync (CardDavBookSettings). */
@Composable
internal fun syncIntervalLabel(minutes: Int): String = when {
    // The manual value is checked first, before the test for whole hours.
    minutes == MANUAL_SYNC_INTERVAL_MINUTES -> tr("settings.sync_manual")
    // Whole hours are shown in hours: 120 gives count "2" with buffer_hours, and 90 gives count
    // "90" with buffer_minutes.
    minutes % 60 == 0 -> tr("team_calendar.buffer_hours", "count" to "${minutes / 60}")
    else -> tr("team_calendar.buffer_minutes", "count" to "$minutes")
}

/**
 * What the account list knows of the accounts and the active account's inbox: saving and removing
 * an account keep it current (see [loadAccountInbox]).
 */
internal class AccountInboxStates {
    /**
     * The account list shown by MailAccountsSettings and replaced on every reload.
     */
    val accounts = mutableStateOf(emptyList<AccountDraft>())
    val activeAccount = mutableStateOf<AccountDraft?>(null)
    val storageStatus = mutableStateOf<String?>(null)
    /**
     * A plain map, not a Compose state, so changes to it cause no recomposition. It is handed as
     * it is to the calls that need the revisions.
     */
    val mutationRevisions = mutableMapOf<String, Int>()
    /**
     * The four job states are cancelled and cleared by loadAccountInbox before a new inbox load
     * starts.
     */
    val olderPageJob = mutableStateOf<Job?>(null)
    val olderLoading = mutableStateOf(false)
    val olderError = mutableStateOf<String?>(null)
    val historyLoaded = mutableStateOf(false)
    val olderReachedStart = mutableStateOf(false)
    val folderLoadJob = mutableStateOf<Job?>(null)
    val mailboxRefreshJob = mutableStateOf<Job?>(null)
    val messageCacheSyncJob = mutableStateOf<Job?>(null)
    /**
     * Increased by every loadAccountInbox call; a load whose generation no longer matches reports
     * no new mail.
     */
    val folderLoadGeneration = mutableStateOf(0)
    val unreadFilterEnabled = mutableStateOf(false)
    val selectedMailboxId = mutableStateOf<String?>(null)
    val selectedMailboxName = mutableStateOf<String?>(null)
    /**
     * Emptied when an inbox load starts and filled by the cache or the server load.
     */
    val mailboxSnapshot = mutableStateOf<MailboxSnapshot?>(null)
    val mailboxFromCache = mutableStateOf(false)
    val mailboxRefreshing = mutableStateOf(false)
}
