/*
 * Builds the desktop window's root: a left section bar, a header and the workspace of the selected
 * section. All of it sits inside composition locals that give children the translations, the
 * shared agenda, contact dates, membership, plan and team calendars. Alongside the UI,
 * long-running effects restore and save the mail list's views, columns and pane widths. Further
 * effects poll published calendars every minute and CardDAV address books at the interval
 * backgroundDavPollMinutes gives. Section switches go through openSection, which remembers where
 * the settings were opened from, and then through changeSection. calDavMailAppChangeSection holds
 * the switching rule: it saves the notes editor before the tasks section is left.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.morgaTranslations
import de.teltedex.caldavmail.domain.refreshMorgaTranslations
import de.teltedex.caldavmail.domain.synchronizeCalendarPublications
import de.teltedex.caldavmail.domain.synchronizeContactAddressBooks
import de.teltedex.caldavmail.domain.backgroundDavPollMinutes
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import androidx.compose.runtime.collectAsState
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.accountAccessIncludesPlus
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** The sections of the left bar, top to bottom; the mail settings page is opened from mail. */
private val BarSections = listOf(AppSection.MAIL, AppSection.CALENDAR, AppSection.CONTACTS, AppSection.TASKS)

/**
 * The root screen: the left bar with a button per section, the header and the open section's
 * workspace, under the catalog of the chosen language.
 */
@Composable
internal fun CalDavMailApp(
    preferences: PreferencesStore,
    mailList: DesktopMailListSettings,
    notesClose: NotesWindowClose,
) {
    // Handed to the section-change handler, so a save that must finish before the notes can be
    // left runs beyond the click that started it.
    val appScope = rememberCoroutineScope()
    val languageStore = remember { defaultLanguageStore() }
    // German stands until the stored language has loaded; a null load keeps it.
    var language by remember { mutableStateOf(MorgaLanguage.GERMAN) }
    LaunchedEffect(languageStore) { languageStore.load()?.let { language = it } }
    // The cloud's texts (admin overrides) are fetched once at the start; a new snapshot rebuilds the catalog.
    LaunchedEffect(Unit) { refreshMorgaTranslations() }
    val translations by morgaTranslations.collectAsState()
    // Keyed on translations as well as language, so a new cloud snapshot yields a new MorgaI18n
    // even when the language stays the same.
    val rootI18n = remember(language, translations) { MorgaI18n(language) }
    val section = remember { mutableStateOf(AppSection.MAIL) }
    val pendingMailNotification = remember { mutableStateOf<WorkspaceOpenRequest?>(null) }
    // True while leaving the notes waits for the editor save; during that time further switches
    // are ignored.
    val switchingFromNotes = remember { mutableStateOf(false) }
    // An address chosen in the contacts opens a new mail to it in the mail section.
    val composeTo = remember { mutableStateOf<String?>(null) }
    // Remembered once, since it holds the state objects themselves and so sees their later values
    // without being rebuilt.
    val changeSection = remember {
        SectionChangeHandler(notesClose, appScope, pendingMailNotification, section, switchingFromNotes)
    }
    // The settings page closes back to the section it was opened from.
    var sectionBeforeSettings by remember { mutableStateOf(AppSection.MAIL) }
    // Entering either settings page from a normal section records that section, while moving
    // between the two settings pages keeps the first record. Example: CALENDAR, then SETTINGS,
    // then MAIL_SETTINGS; closing goes back to CALENDAR.
    val openSection: (AppSection) -> Unit = { next ->
        if (next == AppSection.SETTINGS || next == AppSection.MAIL_SETTINGS) {
            if (section.value != AppSection.SETTINGS && section.value != AppSection.MAIL_SETTINGS) {
                sectionBeforeSettings = section.value
            }
        }
        changeSection(next)
    }

    // The mail list's view, delete direction and columns come back from the store, then each change is saved.
    LaunchedEffect(mailList) { snapshotFlow { mailList.tableView to mailList.deleteDirection }.collect(ViewSaver(mailList, defaultDiagnosticService())) }
    LaunchedEffect(mailList) { snapshotFlow { mailList.layout }.collect(LayoutColumnsSaver(mailList, defaultDiagnosticService())) }
    // The pane widths come back from the store; a resized pane is saved once the drag rests.
    LaunchedEffect(mailList) {
        // Both widths are handled before any change is watched; if this fails, the failure is
        // logged and the watch still starts.
        try {
            mailList.saveSplitWidth(true)
            mailList.saveFolderWidth(true)
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: Exception) {
            defaultDiagnosticService().logSplitFailure(cause)
        }
        // collectLatest cancels a save still running when a newer pair of widths arrives, and each
        // pair gets a fresh saver.
        snapshotFlow { mailList.splitWidth to mailList.folderWidth }.collectLatest { SplitWidthSaver(mailList, defaultDiagnosticService()).save(it) }
    }
    val cloud = remember { defaultMorgaCloudController() }
    val membership = rememberMorgaAccountMembership(cloud)
    val workspaceAgenda = remember { WorkspaceAgendaState() }
    val contactDates = remember { ContactDateCalendarState() }
    LaunchedEffect(contactDates) { contactDates.observe() }
    // Reloaded whenever the section changes, so preferences edited on a settings page take effect
    // once another section opens; MailPreferences() stands in until the first load.
    val calendarPreferences by produceState(MailPreferences(), section.value) { value = preferences.load() }
    // Device calendars sync while the window is shown, once the accounts are read.
    val deviceSyncAccounts by produceState<List<AccountDraft>?>(null) { value = runCatching { defaultAccountStore().list() }.getOrDefault(emptyList()) }
    // The first argument turns the device sync on only once the accounts have been read.
    DavDeviceCalendarForegroundSync(deviceSyncAccounts != null, deviceSyncAccounts.orEmpty(), calendarPreferences)
    // Published own calendars follow their source, each at its account's sync interval.
    LaunchedEffect(deviceSyncAccounts, calendarPreferences) {
        // Nothing runs before the accounts are read. A change of accounts or preferences restarts
        // the effect, which ends the old loop.
        val accounts = deviceSyncAccounts ?: return@LaunchedEffect
        while (true) {
            // A failed round is swallowed, so the loop tries again a minute later.
            runCatching { synchronizeCalendarPublications(accounts, defaultCalendarEventReader(), calendarPreferences) }
            kotlinx.coroutines.delay(60_000L)
        }
    }
    // CardDAV address books follow their server, each at its own interval (checked at the shortest one, anew when a
    // book's connection or interval changes).
    val contactRevision by addressBookRevision.collectAsState()
    // Reloaded each time addressBookRevision changes; books whose source is null drop out of the
    // list.
    val cardDavSources by produceState(emptyList<AddressBookSource>(), contactRevision) {
        value = runCatching { defaultAddressBookRepository().books().mapNotNull { it.source } }.getOrDefault(emptyList())
    }
    // cardDavSources is one of the keys, so a new connection or interval restarts the loop with a
    // fresh wait.
    LaunchedEffect(deviceSyncAccounts, calendarPreferences, cardDavSources) {
        val accounts = deviceSyncAccounts ?: return@LaunchedEffect
        while (true) {
            runCatching { synchronizeContactAddressBooks(onlyWhenDavDue = true) }
            // The wait is backgroundDavPollMinutes in milliseconds; for example, 15 minutes gives
            // 900000 ms.
            kotlinx.coroutines.delay(backgroundDavPollMinutes(accounts, calendarPreferences, cardDavSources) * 60_000L)
        }
    }
    // The interval passed is the calendar sync interval in milliseconds; for example, 30 minutes
    // gives 1800000.
    val teamCalendars = rememberTeamCalendarWorkspace(
        cloud,
        accountAccessIncludesPlus(membership.plan),
        calendarPreferences.favoriteCalendarIds,
        calendarPreferences.selectedCalendarIds,
        calendarPreferences.calendarSyncIntervalMinutes * 60_000L,
    )
    // The plan, the calendar-mail access and the membership all come from the same membership
    // object, so a plan change updates them together.
    CompositionLocalProvider(LocalMorgaI18n provides rootI18n, LocalWorkspaceAgenda provides workspaceAgenda, LocalContactDateCalendar provides contactDates, LocalMorgaAccountMembership provides membership, LocalMorgaAccountPlan provides membership.plan, LocalCalendarMailAccess provides accountAccessIncludesPlus(membership.plan), LocalTeamCalendarWorkspace provides teamCalendars) {
        // The vault syncs for the plan that has one; the controller stores what it brings.
        AutomaticVaultSync(membership.plan == "abo", cloud, remember { defaultDiagnosticService() }) {}
        MaterialTheme {
            Row(Modifier.fillMaxSize().background(MorgaAppearance.background)) {
                // SelectFeatureFunction gets the focus manager and keyboard controller read here
                // in composition, together with openSection.
                DesktopSectionBar(section.value, SelectFeatureFunction(androidx.compose.ui.platform.LocalFocusManager.current, androidx.compose.ui.platform.LocalSoftwareKeyboardController.current, openSection))
                Column(Modifier.fillMaxSize()) {
                    // Either settings page counts as open settings.
                    val settingsOpen = section.value == AppSection.SETTINGS || section.value == AppSection.MAIL_SETTINGS
                    DesktopBrandHeader(
                        section.value,
                        onCloseSettings = if (settingsOpen) ({ changeSection(sectionBeforeSettings) }) else null,
                    )
                    WorkspaceWidgetSetting(section.value)
                    UserTimeZoneStartup(preferences)
                    DesktopCalendarReminders(section.value)
                    // The due banner is hidden inside the tasks section itself.
                    if (section.value != AppSection.TASKS) NotesDueBanner { openSection(AppSection.TASKS) }
                    // The reminder's target is put on the shared agenda state before the switch to
                    // the tasks section is requested.
                    PlatformNotesReminderHost { target -> workspaceAgenda.noteTarget = target; openSection(AppSection.TASKS) }
                    Box(Modifier.fillMaxSize()) {
                        when (section.value) {
                            // The settings action of the mail workspace opens MAIL_SETTINGS
                            // through openSection, so closing it returns to mail.
                            AppSection.MAIL -> MailWorkspace(mailList, composeTo) { openSection(AppSection.MAIL_SETTINGS) }
                            AppSection.CALENDAR -> CalendarSection(onOpenNotes = { openSection(AppSection.TASKS) })
                            // Choosing an address puts it in composeTo, which MailWorkspace
                            // receives once the mail section is open.
                            AppSection.CONTACTS -> ContactsWorkspace(onCompose = { composeTo.value = it; openSection(AppSection.MAIL) })
                            AppSection.TASKS -> NotesWorkspace(notesClose)
                            // Both settings pages show the same screen, told apart only by the
                            // boolean; a chosen language sets the state that rebuilds rootI18n.
                            AppSection.SETTINGS -> SettingsScreen(preferences, mailList, false, languageStore, membership) { language = it }
                            AppSection.MAIL_SETTINGS -> SettingsScreen(preferences, mailList, true, languageStore, membership) { language = it }
                        }
                    }
                }
            }
        }
    }
}

/** The left bar: a button per section, the settings button at the bottom. */
@Composable
private fun DesktopSectionBar(current: AppSection, onSelect: (AppSection) -> Unit) {
    // As wide as one button is tall; the top spacer matches the header height, so the first button
    // lines up just below the header.
    Surface(color = MorgaAppearance.ink, modifier = Modifier.width(DesktopChrome.BarThickness).fillMaxHeight()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(DesktopChrome.HeaderHeight))
            BarSections.forEach { DesktopSectionButton(it, current == it, onSelect) }
            Spacer(Modifier.weight(1f))
            // The settings button counts as selected on both settings pages.
            DesktopSectionButton(
                AppSection.SETTINGS,
                current == AppSection.SETTINGS || current == AppSection.MAIL_SETTINGS,
                onSelect,
            )
        }
    }
}

/**
 * One square button of the bar, marked as a selectable tab whose accessible description is the
 * section title.
 */
@Composable
private fun DesktopSectionButton(section: AppSection, selected: Boolean, onSelect: (AppSection) -> Unit) {
    val label = sectionTitle(section)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DesktopChrome.BarThickness)
            .background(if (selected) MorgaAppearance.headerBlue else MorgaAppearance.ink)
            .selectable(selected = selected, role = Role.Tab) { onSelect(section) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // When DesktopSectionArtwork returns false, the section's glyph is drawn in its place in
        // the paper color.
        if (!DesktopSectionArtwork(section)) {
            MobileAppSwitcherGlyph(section).Glyph(MorgaAppearance.paper)
        }
    }
}

/** The header title of a section. */
@Composable
internal fun sectionTitle(section: AppSection): String = when (section) {
    AppSection.MAIL -> tr("nav.mail")
    AppSection.CALENDAR -> tr("nav.calendar")
    AppSection.CONTACTS -> tr("nav.contacts")
    AppSection.TASKS -> tr("nav.tasks")
    AppSection.SETTINGS -> tr("nav.settings")
    AppSection.MAIL_SETTINGS -> tr("nav.mail_settings")
}

/**
 * Switches to [newSection]. Leaving the notes saves the open editor first and stays on the notes
 * when that fails; a second switch while that save runs is ignored. A pending mail notification
 * that targets another section is dropped.
 */
internal fun calDavMailAppChangeSection(
    notesSave: NotesWindowClose,
    appScope: CoroutineScope,
    pendingMailNotification: MutableState<WorkspaceOpenRequest?>,
    section: MutableState<AppSection>,
    switchingFromNotes: MutableState<Boolean>,
    newSection: AppSection,
) {
    // Returns at once when the target section is already open, or while a switch away from the
    // notes is still saving.
    if (section.value == newSection || switchingFromNotes.value) return
    // A pending notification is dropped only when it names another section, and this happens
    // before the notes save is known to succeed.
    if (pendingMailNotification.value?.section?.let { it != newSection } == true) {
        pendingMailNotification.value = null
    }
    // Any section other than tasks is left at once, without a save.
    if (section.value != AppSection.TASKS) {
        section.value = newSection
        return
    }
    // The flag is set before the launch, so a second click during the save is ignored.
    switchingFromNotes.value = true
    appScope.launch {
        try {
            // A false result from the save keeps the tasks section open.
            if (notesSave.saveActiveEditor()) section.value = newSection
        } finally {
            // The finally block clears the flag even when the save throws or is cancelled, so
            // later switches are not blocked.
            switchingFromNotes.value = false
        }
    }
}
