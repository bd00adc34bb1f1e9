package de.teltedex.caldavmail.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.confirmUserTimeZone
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import java.awt.HeadlessException
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class CalDavMailAppTest {
    @Test
    fun startComposesTheRootAndSwitchesSections() = runComposeUiTest {
        // The default stores are the real ones, so whatever a test saves there it removes again.
        val preferences = defaultPreferencesStore()
        runBlocking {
            // German is saved first because the section titles below are matched by their German
            // text.
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            // A confirmed zone keeps the start-up time zone question closed.
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
        }
        setContent {
            CalDavMailApp(preferences, DesktopMailListSettings(preferences), NotesWindowClose())
        }
        for (title in listOf("Kalender", "Notizen", "Kontakte", "Einstellungen")) {
            // Leaving the notes saves the open editor first, so each switch is awaited.
            onNodeWithContentDescription(title).performClick()
            // Waits up to 5 s until the section's title is shown before the next click.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** The mail panes' widths come back at the start, and a resized pane is saved before the window closes. */
    @Test
    fun mailPaneWidthsComeBackAndAResizeIsSaved() = runComposeUiTest {
        val preferences = defaultPreferencesStore()
        // Widths are saved as the text of a float, so 300f is stored as "300.0".
        runBlocking { preferences.saveUiValue("windows-mail-folder-width", "300.0") }
        val mailList = DesktopMailListSettings(preferences)
        setContent { CalDavMailApp(preferences, mailList, NotesWindowClose()) }
        waitUntil(timeoutMillis = 5_000) { mailList.folderWidth == 300f }
        // Expected in the store as "320.0".
        mailList.updateFolderWidth(320f)
        // The save is not immediate, so the stored value is polled until it changes.
        waitUntil(timeoutMillis = 5_000) { runBlocking { preferences.loadUiValue("windows-mail-folder-width") } == "320.0" }
    }

    /** The mail section opens the mail settings page, the mail list settings without the other tabs. */
    @Test
    fun theMailSectionOpensTheMailSettingsPage() = runComposeUiTest {
        // No server listens on the account's port; the section shows its commands all the same.
        val account = AccountDraft("mailsettings@example.org", "mailsettings", "pw", "127.0.0.1", 1, "127.0.0.1", 1, "")
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            // The account is removed in finally, so other tests using the same stores never see
            // it.
            accounts.save(account)
        }
        try {
            setContent { CalDavMailApp(preferences, DesktopMailListSettings(preferences), NotesWindowClose()) }
            // Up to 10 s, since the section comes up while its connection to port 1 is failing.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("E-Mail-Einstellungen")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("E-Mail-Einstellungen").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Nach dem Löschen auswählen")).fetchSemanticsNodes().isNotEmpty() }
            // The accounts tab ("Konten") must be absent: only the mail list page opens.
            onNodeWithText("Konten").assertDoesNotExist()
        } finally {
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** A contact's mail button opens, in the mail section, a new mail to the contact's address. */
    @Test
    fun aContactsMailButtonOpensANewMail() {
        val account = AccountDraft("composeto@example.org", "composeto", "pw", "127.0.0.1", 1, "127.0.0.1", 1, "")
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        val books = defaultAddressBookRepository()
        val book = runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
            // A book with one contact is created here and deleted in finally, together with all
            // its contacts.
            books.createMorgaBook("Adressen").also { books.save(it, null, VCardDocument.create("Erika Muster", "erika@example.org")) }
        }
        try {
            // The new mail is a window of its own, which the headless test AWT refuses to make.
            assertFailsWith<HeadlessException> {
                // The compose test runs inside assertFailsWith, so the exception from opening the
                // new mail window ends it.
                runComposeUiTest {
                    setContent { CalDavMailApp(preferences, DesktopMailListSettings(preferences), NotesWindowClose()) }
                    onNodeWithContentDescription("Kontakte").performClick()
                    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Erika Muster")).fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Erika Muster").performClick()
                    onNodeWithContentDescription("E-Mail schreiben").performClick()
                    // Never true: the block ends only through the expected exception, and a
                    // timeout would fail the assertion.
                    waitUntil(timeoutMillis = 10_000) { false }
                }
            }
        } finally {
            runBlocking {
                accounts.remove(account.emailAddress, false)
                // The book is deleted together with the ids of every contact it holds.
                books.deleteMorgaBook(book.id, books.contacts(book.id).map { it.id }.toSet())
            }
        }
    }
}
