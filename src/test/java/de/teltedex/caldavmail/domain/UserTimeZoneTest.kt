/*
 * Tests confirming the user's time zone in the encrypted preferences: the chosen id is stored
 * trimmed and marked confirmed, the change counter moves by one, and the zone becomes the planning
 * zone. A confirmation made against an outdated setting is refused, and one made against an
 * unreadable setting fails.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.EncryptedTextStore
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Confirming the user time zone in the encrypted preferences, and what counts as confirmed. */
class UserTimeZoneTest {
    @TempDir
    lateinit var folder: File

    /**
     * Every call builds a new store over the same temporary folder and key, so a later load reads
     * what an earlier confirmation wrote.
     */
    private fun store() = EncryptedPreferencesStore(
        WindowsSecureTextStorage(EncryptedTextStore(folder, SecretKeySpec(ByteArray(32) { 3 }, "AES"))),
    )

    @Test
    fun confirmingStoresTheChosenZone() = runBlocking {
        // The counter is read first, so only the one change from this confirmation is checked.
        val changes = userTimeZoneChanges.value
        assertTrue(confirmUserTimeZone(store(), UserTimeZoneSetting(), " Europe/Berlin "))
        val stored = store().load().userTimeZone
        assertEquals(UserTimeZoneSetting("Europe/Berlin", confirmed = true), stored)
        assertTrue(stored.isConfirmed)
        assertEquals(changes + 1, userTimeZoneChanges.value)
        assertEquals(java.time.ZoneId.of("Europe/Berlin"), userPlanningZone(stored))
    }

    @Test
    fun aZoneChangedElsewhereIsNotOverwritten() = runBlocking {
        assertTrue(confirmUserTimeZone(store(), UserTimeZoneSetting(), "Asia/Tokyo"))
        // The caller still passes the unconfirmed setting it saw, but Tokyo is already stored, so
        // nothing is overwritten.
        assertFalse(confirmUserTimeZone(store(), UserTimeZoneSetting(), "Europe/Berlin"))
        assertEquals("Asia/Tokyo", store().load().userTimeZone.id)
        val unreadable = UserTimeZoneSetting(unreadable = true)
        // Confirming against an unreadable setting throws rather than returning false.
        assertTrue(runCatching { confirmUserTimeZone(store(), unreadable, "Europe/Berlin") }.isFailure)
        assertFalse(UserTimeZoneSetting("Europe/Berlin", confirmed = false).isConfirmed)
        // An empty id counts as unconfirmed even with the flag set.
        assertFalse(UserTimeZoneSetting("", confirmed = true).isConfirmed)
    }
}
