/*
 * Compose UI tests and plain tests of the settings screen. They cover the language choice,
 * time-zone onboarding and selection, and the shown end of extended diagnostics. They also cover
 * which tabs a membership sees and the restoring of a stored tab. The language is kept by a
 * PersistentLanguageStore over an encrypted file store in a temporary folder, which is reopened
 * for every read. MailUiMemory's tab and userPlanningTimeZoneId are process-wide, so tests select
 * the tab first, and the diagnostics test resets the zone in finally.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.PersistentLanguageStore
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.UserTimeZoneSetting
import de.teltedex.caldavmail.domain.WindowsSecureTextStorage
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import de.teltedex.caldavmail.protocol.EncryptedTextStore
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsScreenTest {
    /**
     * JUnit gives each test its own temporary folder, so no stored language carries over from
     * another test.
     */
    @TempDir
    lateinit var folder: File

    /**
     * Loads default preferences and drops every save, so the screen can run without writing
     * preferences through this store.
     */
    private val preferences = object : PreferencesStore {
        override suspend fun load() = MailPreferences()
        override suspend fun save(preferences: MailPreferences) = Unit
    }

    /** Each call opens the stored language anew, as a restart does. */
    private fun languageStore() = PersistentLanguageStore(
        WindowsSecureTextStorage(EncryptedTextStore(folder, SecretKeySpec(ByteArray(32) { 7 }, "AES"))),
    )

    /** English applies to the whole screen at once and is still chosen after a restart. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun choosingEnglishRelabelsTheScreenAndIsKept() = runComposeUiTest {
        // MailUiMemory keeps the last tab across tests, so MORGA is selected first; that is where
        // the language row is looked for.
        MailUiMemory.selectSettingsTab(SettingsTab.MORGA)
        var language by mutableStateOf(MorgaLanguage.GERMAN)
        setContent {
            // The screen's callback replaces language, which rebuilds the provided MorgaI18n, so
            // the new labels show after the click.
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(language)) {
                SettingsScreen(preferences, DesktopMailListSettings(preferences), false, languageStore()) { language = it }
            }
        }
        onNodeWithText("Sprache").assertExists()
        onNodeWithText("English").performClick()
        waitForIdle()
        onNodeWithText("Language").assertExists()
        onNodeWithText("Administration").assertDoesNotExist()
        // A freshly opened store must read ENGLISH, which proves the choice was written to disk;
        // the wait covers an asynchronous save.
        waitUntil(timeoutMillis = 5_000) { runBlocking { languageStore().load() } == MorgaLanguage.ENGLISH }
    }

    /** The start asks for the time zone once the program is ready, only while it is unconfirmed. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun onboardingAsksOnlyForAnUnconfirmedZoneOnceReady() = runComposeUiTest {
        var setting by mutableStateOf(UserTimeZoneSetting())
        var ready by mutableStateOf(false)
        // The prompt starts hidden because ready is false, then appears when ready turns true.
        setContent { UserTimeZoneOnboarding(setting, ready) }
        onNodeWithText("Meine Zeitzone").assertDoesNotExist()
        ready = true
        onNodeWithText("Meine Zeitzone").assertExists()
        // A confirmed Europe/Berlin setting hides the prompt again while ready stays true.
        setting = UserTimeZoneSetting("Europe/Berlin", confirmed = true)
        onNodeWithText("Meine Zeitzone").assertDoesNotExist()
    }

    /** Settings → Calendar: the dialog stores the chosen zone (`confirmUserTimeZoneSelection`), closes, and the page shows it. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theChosenZoneIsStoredAndShown() = runComposeUiTest {
        // The button can carry either of two labels, so both are matched.
        val open = hasText("Zeitzone festlegen") or hasText("Zeitzone ändern")
        setContent { UserTimeZoneSettings() }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(open).fetchSemanticsNodes().isNotEmpty() }
        onNode(open).performClick()
        onNode(hasSetTextAction()).performTextInput("Tokyo")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Asia/Tokyo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes can show Asia/Tokyo after the search, so the last one is taken as the
        // entry to pick.
        onAllNodesWithText("Asia/Tokyo", substring = true).onLast().performClick()
        onNodeWithText("Speichern").performClick()
        // The dialog has closed once no text field remains; the page must then show Asia/Tokyo.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Asia/Tokyo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // This reads the program's default preferences store, not the in-memory one above, so the
        // dialog must have saved there.
        assertEquals("Asia/Tokyo", runBlocking { defaultPreferencesStore().load().userTimeZone.id })
    }

    /** The end of extended diagnostics is told in the user's time zone, not the device's. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun extendedDiagnosticsEndIsShownInTheUserTimeZone() = runComposeUiTest {
        // Kiritimati is UTC+14, so a time formatted in a typical device zone would not match the
        // expected text.
        userPlanningTimeZoneId.value = "Pacific/Kiritimati"
        MailUiMemory.selectSettingsTab(SettingsTab.MORGA)
        setContent { SettingsScreen(preferences, DesktopMailListSettings(preferences), false, languageStore()) {} }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Diagnose", substring = true).fetchSemanticsNodes().size > 1 }
        // The switch-on button is clicked only if extended diagnostics is not already on; either
        // way, the switch-off button must appear next.
        onAllNodesWithText("Erweiterte Diagnose für 24 Stunden einschalten").fetchSemanticsNodes().firstOrNull()?.let {
            onNodeWithText("Erweiterte Diagnose für 24 Stunden einschalten").performClick()
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Erweiterte Diagnose ausschalten").fetchSemanticsNodes().isNotEmpty() }
        // The end time comes from the diagnostic service itself and is formatted in the short
        // German style in Kiritimati, which is what the screen must show.
        val until = runBlocking { defaultDiagnosticService().status() }.extendedUntilEpochMillis
        val shown = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.GERMAN)
            .format(Instant.ofEpochMilli(until).atZone(ZoneId.of("Pacific/Kiritimati")))
        try {
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(shown, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Reset in finally because the zone is process-wide state that would shift other
            // tests' times.
            userPlanningTimeZoneId.value = ""
        }
    }

    @Test
    fun administrationOnlyForManagersAndAdmins() {
        // With no role or the role user, every tab except ADMIN is listed in entry order; manager
        // and admin get all tabs.
        assertEquals(SettingsTab.entries - SettingsTab.ADMIN, settingsTabs(MorgaAccountMembership()))
        assertEquals(SettingsTab.entries - SettingsTab.ADMIN, settingsTabs(MorgaAccountMembership(role = "user")))
        assertEquals(SettingsTab.entries, settingsTabs(MorgaAccountMembership(role = "manager")))
        assertEquals(SettingsTab.entries, settingsTabs(MorgaAccountMembership(role = "admin")))
    }

    @Test
    fun storedTabIsRestoredUnlessATabWasChosenMeanwhile() {
        // The revision read here is passed back on restore; a stored SHARING tab comes back as
        // CALENDAR.
        val revision = MailUiMemory.settingsTabRevision
        MailUiMemory.restoreSettingsTab("SHARING", revision)
        assertEquals(SettingsTab.CALENDAR, MailUiMemory.lastSettingsTab)
        MailUiMemory.selectSettingsTab(SettingsTab.NOTES)
        // Choosing NOTES made the earlier revision outdated, so the stored EMAIL is ignored and
        // NOTES stays.
        MailUiMemory.restoreSettingsTab("EMAIL", revision)
        assertEquals(SettingsTab.NOTES, MailUiMemory.lastSettingsTab)
        // With the current revision, an unknown stored name falls back to MORGA.
        MailUiMemory.restoreSettingsTab("UNKNOWN", MailUiMemory.settingsTabRevision)
        assertEquals(SettingsTab.MORGA, MailUiMemory.lastSettingsTab)
    }
}
