package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.stubs.MorgaCloudStandIn
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

// The desktop cloud service against the stand-in started in this JVM. The API URL is read once,
// when DesktopMorgaCloudService is first used, so it is set before that (APPDATA comes from the pom).
class MorgaCloudServiceTest {
    private val service: MorgaCloudService get() = defaultMorgaCloudService()

    @Test
    fun signInRefreshAndFreePlan() = runBlocking {
        val session = service.login(USER, PASSWORD, null)
        assertEquals("free", session.accountPlan)
        assertFalse(accountAccessIncludesPlus(session.accountPlan))
        val refreshed = service.refresh(session)
        assertNotEquals(session.accessToken, refreshed.accessToken)
        assertEquals("free", service.accountMembership(refreshed)?.plan)
        // The old refresh token was used up by the refresh.
        assertFailsWith<CloudSignInRequired> { service.refresh(session) }
        Unit
    }

    @Test
    fun vaultRoundTripNeedsThePassword() = runBlocking {
        val session = service.login(USER, PASSWORD, null)
        val prepared = service.prepareVault("{\"accounts\":[]}", "tresor-passwort")
        service.createVault(session, prepared)
        val remote = checkNotNull(service.downloadVault(session))
        assertEquals("{\"accounts\":[]}", service.openVaultWithPassword(remote, "tresor-passwort").plaintext)
        assertFails { service.openVaultWithPassword(remote, "falsch") }
        Unit
    }

    @Test
    fun adminListIsForAdminsOnly() = runBlocking {
        val user = service.login(USER, PASSWORD, null)
        assertFails { service.listAdminAccounts(user) }
        val admin = service.login(ADMIN, PASSWORD, null)
        assertTrue(service.listAdminAccounts(admin).any { it.email == USER })
    }

    @Test
    fun controllerVaultOpensOnlyForAbo() = runBlocking {
        val controller = defaultMorgaCloudController()
        val session = controller.login(OTHER, PASSWORD)
        assertEquals("cloud.vault_created", controller.initializeVault(session, "tresor-passwort").messageKey)
        // The key is stored, yet the free plan keeps the vault closed.
        assertFalse(controller.isVaultUnlocked(session))
        assertTrue(controller.isVaultUnlocked(session.copy(accountPlan = "abo")))
        controller.logout(session)
        assertNull(controller.loadFreshSession())
    }

    private inline fun assertFails(block: () -> Unit) {
        assertTrue(runCatching(block).isFailure)
    }

    companion object {
        const val USER = "anna@example.test"
        const val ADMIN = "admin@example.test"
        const val OTHER = "bert@example.test"
        const val PASSWORD = "geheim-123"

        @JvmStatic
        @BeforeAll
        fun startStandIn() {
            val port = ServerSocket(0).use { it.localPort }
            MorgaCloudStandIn.main(arrayOf("$port", "--account", "$USER:$PASSWORD", "--account", "$OTHER:$PASSWORD", "--admin", "$ADMIN:$PASSWORD"))
            System.setProperty("morga.calendarOriginalPreview", "true")
            System.setProperty("morga.calendarOriginalApiUrl", "http://127.0.0.1:$port/api/v1")
        }
    }
}
