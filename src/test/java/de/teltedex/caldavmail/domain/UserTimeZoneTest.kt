package de.teltedex.caldavmail.domain

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Job 34: confirming the user time zone, and what counts as confirmed. */
class UserTimeZoneTest {
    private class MemoryPreferences(var stored: MailPreferences = MailPreferences()) : PreferencesStore {
        override suspend fun load() = stored
        override suspend fun save(preferences: MailPreferences) { stored = preferences }
    }

    @Test
    fun confirmingStoresTheChosenZone() = runBlocking {
        val store = MemoryPreferences()
        assertTrue(confirmUserTimeZone(store, UserTimeZoneSetting(), " Europe/Berlin "))
        assertEquals(UserTimeZoneSetting("Europe/Berlin", confirmed = true), store.stored.userTimeZone)
        assertTrue(store.stored.userTimeZone.isConfirmed)
        assertEquals(java.time.ZoneId.of("Europe/Berlin"), userPlanningZone(store.stored.userTimeZone))
    }

    @Test
    fun aZoneChangedElsewhereIsNotOverwritten() = runBlocking {
        val store = MemoryPreferences(MailPreferences(userTimeZone = UserTimeZoneSetting("Asia/Tokyo", true)))
        assertFalse(confirmUserTimeZone(store, UserTimeZoneSetting(), "Europe/Berlin"))
        assertEquals("Asia/Tokyo", store.stored.userTimeZone.id)
        val unreadable = UserTimeZoneSetting(unreadable = true)
        assertTrue(runCatching { confirmUserTimeZone(MemoryPreferences(), unreadable, "Europe/Berlin") }.isFailure)
        assertFalse(UserTimeZoneSetting("Europe/Berlin", confirmed = false).isConfirmed)
        assertFalse(UserTimeZoneSetting("", confirmed = true).isConfirmed)
    }
}
