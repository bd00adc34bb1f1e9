/*
 * Checks the generated translation catalogs through MorgaI18n in German and English, using the
 * bundled language list. One sample key from each text area must resolve in both languages, and
 * both catalogs must contain the same set of keys. Placeholders are filled in, and bracketed link
 * syntax inside a text comes back unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.bundledMorgaLanguages
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class GeneratedTranslationsTest {
    /**
     * The two instances differ only in language, so each assertion compares the catalogs with each
     * other and nothing else.
     */
    private val german = MorgaI18n(MorgaLanguage.GERMAN, emptyMap(), emptyMap(), bundledMorgaLanguages)
    private val english = MorgaI18n(MorgaLanguage.ENGLISH, emptyMap(), emptyMap(), bundledMorgaLanguages)

    @Test
    fun keysOfEachPartResolveInBothLanguages() {
        mapOf(
            "folder.inbox" to ("Posteingang" to "Inbox"),
            "outbox.status.sending" to ("Wird gesendet …" to "Sending …"),
            "calendar.recurrence_weekly" to ("Wöchentlich" to "Weekly"),
            "contacts.rename" to ("Umbenennen" to "Rename"),
            "notes.filter_tasks" to ("Aufgaben" to "Tasks"),
            "settings.user_time_zone" to ("Meine Zeitzone" to "My time zone"),
            "cloud.vault_current" to ("Der Tresor ist aktuell." to "The vault is up to date."),
            "dav_device.sync" to ("Jetzt abgleichen" to "Sync now"),
            "invitation_open_start_date" to ("Startdatum" to "Start date"),
        ).forEach { (key, texts) ->
            assertEquals(texts.first, german.text(key), key)
            // The key is passed as the assertion message, so a failure names the key that did not
            // resolve.
            assertEquals(texts.second, english.text(key), key)
        }
        // Equal key sets mean no key exists in only one language's catalog.
        assertEquals(GeneratedTranslations.catalogs.getValue("de").keys, GeneratedTranslations.catalogs.getValue("en").keys)
    }

    @Test
    fun placeholdersAreFilledAndEscapedLinksStayLiteral() {
        // The folder value is inserted inside each language's own quotation marks: „“ in German
        // and “” in English.
        assertEquals("Nach „Archiv“ verschoben.", german.text("mail.moved", mapOf("folder" to "Archiv")))
        assertEquals("Moved to “Archive”.", english.text("mail.moved", mapOf("folder" to "Archive")))
        // The text contains brackets, parentheses and a route: link, yet comes back literally
        // instead of being formatted.
        assertEquals(
            "Write links as [text](https://example.org) or [text](route:privacy)",
            english.text("admin.translation.link_help"),
        )
    }
}
