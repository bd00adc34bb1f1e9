package de.teltedex.caldavmail.domain

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.teltedex.caldavmail.stubs.MorgaCloudStandIn
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.File
import java.security.KeyStore
import okhttp3.tls.HeldCertificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import com.icegreen.greenmail.util.DummySSLServerSocketFactory
import de.teltedex.caldavmail.ui.MorgaHostedDavSettings
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.ui.fetchTeamCalendarSharing
import de.teltedex.caldavmail.ui.applyPublicationTimeBuffers
import de.teltedex.caldavmail.ui.publicationTimeBufferSave
import de.teltedex.caldavmail.ui.loadTeamCalendarSharing
import de.teltedex.caldavmail.ui.publishAndShareByAddress
import de.teltedex.caldavmail.ui.rotateCalendarKeys
import de.teltedex.caldavmail.ui.updateTeamCalendarGroupVisibility
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.AccountCalendarOption
import de.teltedex.caldavmail.ui.CalendarEventDraft
import de.teltedex.caldavmail.ui.CalendarEventEdit
import de.teltedex.caldavmail.ui.CalendarUpdateNotification
import de.teltedex.caldavmail.ui.CalendarWindow
import de.teltedex.caldavmail.ui.TeamCalendarReadState
import de.teltedex.caldavmail.ui.TeamCalendarWorkspace
import de.teltedex.caldavmail.ui.saveCalendarEvent
import de.teltedex.caldavmail.ui.saveGridDrop
import de.teltedex.caldavmail.ui.CalendarGridEditing
import de.teltedex.caldavmail.ui.CalendarGridUpdateChoice
import de.teltedex.caldavmail.ui.visibleTeamCalendarEvents
import de.teltedex.caldavmail.ui.finishSavingAccount
import de.teltedex.caldavmail.ui.SyncImportedEventsAction

import de.teltedex.caldavmail.ui.createAndSyncCalendar
import de.teltedex.caldavmail.ui.runHostedDavSelection
import de.teltedex.caldavmail.ui.syncAllHostedDavData
import de.teltedex.caldavmail.ui.syncSelectedAndReload
import de.teltedex.caldavmail.ui.OwnCalendarPublicationSettings
import de.teltedex.caldavmail.ui.MorgaCloudAccountSettings
import de.teltedex.caldavmail.ui.calendarBufferGridProjection
import de.teltedex.caldavmail.ui.createManagedMorgaBook
import de.teltedex.caldavmail.ui.syncManagedMorgaBook
import de.teltedex.caldavmail.ui.renameBook
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription

// The desktop cloud service against the stand-in started in this JVM. The API URL is read once,
// when DesktopMorgaCloudService is first used, so it is set before that (APPDATA comes from the pom).
class MorgaCloudServiceTest {
    /**
     * Resolved through the factory on each access rather than held in a field.
     */
    private val service: MorgaCloudService get() = defaultMorgaCloudService()

    @Test
    fun signInRefreshAndFreePlan() = runBlocking {
        // A seeded account signs in on the free plan, passing null as the third argument.
        val session = service.login(USER, PASSWORD, null)
        assertEquals("free", session.accountPlan)
        assertFalse(accountAccessIncludesPlus(session.accountPlan))
        val refreshed = service.refresh(session)
        assertNotEquals(session.accessToken, refreshed.accessToken)
        assertEquals("free", service.accountMembership(refreshed)?.plan)
        // The old refresh token was used up by the refresh.
        assertFailsWith<CloudSignInRequired> { service.refresh(session) }
        // Ends the block with Unit so that runBlocking, and so the test method, returns Unit
        // rather than the value of the last assertion.
        Unit
    }

    @Test
    fun vaultRoundTripNeedsThePassword() = runBlocking {
        val session = service.login(USER, PASSWORD, null)
        // The vault payload is encrypted with the vault password. It then goes up with createVault
        // and comes back down with downloadVault, and only the same password opens it.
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
        // A plain user's request for the admin list fails. The seeded admin's list includes that
        // user.
        assertFails { service.listAdminAccounts(user) }
        val admin = service.login(ADMIN, PASSWORD, null)
        assertTrue(service.listAdminAccounts(admin).any { it.email == USER })
    }

    @Test
    fun controllerVaultOpensOnlyForAbo() = runBlocking {
        val controller = defaultMorgaCloudController()
        val session = controller.login(OTHER, PASSWORD)
        // initializeVault stores the vault key and returns a message key naming the result.
        assertEquals("cloud.vault_created", controller.initializeVault(session, "tresor-passwort").messageKey)
        // The key is stored, yet the free plan keeps the vault closed.
        assertFalse(controller.isVaultUnlocked(session))
        // The same session with its plan field set to "abo" counts as unlocked, so the check
        // follows the session's plan.
        assertTrue(controller.isVaultUnlocked(session.copy(accountPlan = "abo")))
        controller.logout(session)
        // After logout, no saved session is left to load.
        assertNull(controller.loadFreshSession())
    }

    @Test
    fun teamCalendarNeedsPlusAndTheVault() = runBlocking {
        val controller = defaultMorgaCloudController()
        val free = controller.login(CAROL, PASSWORD)
        controller.initializeVault(free, "tresor-passwort")
        // Still on the free plan, creating a team calendar fails.
        assertFails { controller.createTeamCalendar("team-1", "Team") }
        setPlan(CAROL, "plus")
        // Signs in again so that the controller's session carries the new plan.
        controller.login(CAROL, PASSWORD)
        // The name is trimmed: " Team " comes back as "Team".
        assertEquals("Team", controller.createTeamCalendar("team-1", " Team ").name)
        assertTrue(controller.listOwnedTeamCalendars().any { it.calendarId == "team-1" })
    }

    @Test
    fun publicationNeedsPlus() = runBlocking {
        val free = service.login(DORA, PASSWORD, null)
        // A fixed key string of 43 characters, used for every publication call in this test.
        val key = "k".repeat(43)
        // For an unpublished source, the target reports isPublished false. This target is later
        // passed to publishExistingCalendar.
        val target = service.prepareCalendarPublication(free, key, "morga:kalender")
        assertFalse(target.isPublished())
        assertFails { service.publishExistingCalendar(free, key, target, "Privat", emptyList(), false, "morga") }
        setPlan(DORA, "plus")
        val plus = service.login(DORA, PASSWORD, null)
        val published = service.publishExistingCalendar(plus, key, target, "Privat", emptyList(), false, "morga")
        assertTrue(service.prepareCalendarPublication(plus, key, "morga:kalender").isPublished())
        assertEquals("Privat", published.name)
        // A refresh publishes the calendar again, under the next revision.
        val before = service.prepareCalendarPublication(plus, key, "morga:kalender").revision
        // Refreshes with a source whose event lambda returns no events. The revision still has to
        // rise.
        service.refreshCalendarPublication(plus, key, plus.userId, TeamCalendarPublicationSource("morga:kalender", "Privat", false) { _, _ -> emptyList() })
        assertTrue(service.prepareCalendarPublication(plus, key, "morga:kalender").revision > before)
    }

    @Test
    fun hostedDavStaysClosedOnTheFreePlan() = runBlocking {
        val controller = defaultMorgaCloudController()
        val session = controller.login(OTHER, PASSWORD)
        assertFalse(controller.isHostedDavUnlocked(session))
        // The access object still reports the plan, while the inventory call fails.
        assertEquals("free", controller.hostedDavAccess().access().accountPlan)
        assertFails { controller.hostedDavInventory() }
        Unit
    }

    /** A reviewed hosted DAV conflict is resolved only with the signed-in user's vault unlocked. */
    @Test
    fun hostedDavConflictNeedsTheUnlockedVault() = runBlocking {
        val controller = defaultMorgaCloudController()
        controller.login(OTHER, PASSWORD)
        // Builds a conflict by hand. The resolution attempt throws IllegalStateException.
        val conflict = MorgaDavContactConflict("book-bert", 1, "a.vcf", "c1", 1, 1, 1, null, null, "changed")
        assertFailsWith<IllegalStateException> { controller.resolveHostedDavContactConflict(conflict, MorgaDavConflictResolution.LOCAL) }
        Unit
    }

    @Test
    fun hostedContactsCredentialRoundTripOnAbo() = runBlocking {
        val controller = defaultMorgaCloudController()
        // Sets EVA's plan before logging in, so the session is on "abo" from the start.
        setPlan(EVA, "abo")
        val session = controller.login(EVA, PASSWORD)
        val book = MorgaOwnedCollection("book-eva", "addressbook", "morga")
        // Registers the address book in the owned inventory directly through the service, starting
        // from revision 0 with the "register" operation.
        service.submitOwnedInventory(session, MorgaOwnedInventorySubmission(0, 0, "op-eva", listOf(book), emptyList(), "register"))
        val listed = controller.hostedDavInventory().collections.single { it.id == book.id }
        // Selection takes the collection's current revision from the inventory and enables DAV for
        // it.
        assertTrue(controller.hostedDavAccess().select(listed.id, listed.revision, true, "Kontakte").selected)
        // The credential is scoped to the one book with a true flag. Its username starts with
        // "morga-".
        val created = controller.hostedDavAccess().createCredential("Telefon", listOf(MorgaDavScope(book.id, true)))
        assertTrue(created.username.startsWith("morga-"))
        val credential = controller.hostedDavSettings().access.credentials.single()
        assertTrue(credential.scopes.single().available)
        // Revoking keeps the credential in the list and marks it revoked, so single() still finds
        // exactly one.
        controller.hostedDavAccess().revokeCredential(credential.id)
        assertTrue(controller.hostedDavSettings().access.credentials.single().revoked)
    }

    /** In the MORGA tab: the gate on "free"; on "abo" an app password for the shared book. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun hostedDavSettingsShowTheGateThenMakeAnAppPassword() = runComposeUiTest {
        val controller = defaultMorgaCloudController()
        // A freshly registered address, so the screen starts on the free plan regardless of
        // earlier tests.
        val email = register("hosted@example.test")
        // Signs in before setContent, so the composable finds a session when it first loads.
        runBlocking { controller.login(email, PASSWORD) }
        setContent { MorgaHostedDavSettings() }
        // First state: the gate text naming Plus.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("benötigt Plus", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Changes the plan and selects a book outside the UI. The screen only shows this after a
        // reload.
        runBlocking {
            setPlan(email, "abo")
            val session = controller.login(email, PASSWORD)
            service.submitOwnedInventory(session, MorgaOwnedInventorySubmission(0, 0, "op-hosted", listOf(MorgaOwnedCollection("book-hosted", "addressbook", "morga")), emptyList(), "register"))
            val book = controller.hostedDavInventory().collections.single()
            controller.hostedDavAccess().select(book.id, book.revision, true, "Kontakte")
        }
        // The section shows the "abo" account once the new session is read.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Neu laden").fetchSemanticsNodes().isNotEmpty() }
        // The reload makes the section read the new session and inventory.
        onNodeWithText("Neu laden").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("über DAV freigegeben", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Name des Geräts").performTextInput("Telefon")
        onNodeWithText("App-Passwort erstellen").performClick()
        // After creation, a username starting with "morga-" is shown, along with the device name
        // entered above.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Benutzername morga-", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Telefon", substring = true).assertExists()
    }

    /** The hosted address book publishes its contact over dav-sync.php, once. */
    @Test
    fun hostedContactsPublishTheBookOnce() = runBlocking {
        val controller = defaultMorgaCloudController()
        val email = register("hosted-sync@example.test")
        // The vault is made while still on the free plan. The plan is raised afterwards and the
        // session renewed.
        controller.initializeVault(controller.login(email, PASSWORD), "tresor-passwort")
        setPlan(email, "abo")
        val session = controller.login(email, PASSWORD)
        // A contacts repository bound to this user's ID, holding one new MOrga book with one
        // vCard.
        val repository = defaultAddressBookRepository(session.userId)
        val created = repository.createMorgaBook("Kontakte")
        repository.enable(created.id, true)
        val card = VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:urn:uuid:max\r\nFN:Max Muster\r\nEND:VCARD\r\n")
        repository.saveContact(repository.books().single { it.id == created.id }, null, card)
        // The sync registers the book in the owned inventory.
        controller.synchronizeAddressBooks(repository)
        // After the address book sync, the inventory holds exactly this one book. It is then
        // selected for DAV.
        val listed = controller.hostedDavInventory().collections.single()
        controller.hostedDavAccess().select(listed.id, listed.revision, true, "Kontakte")
        // Reads the inventory again after selecting, so the book passed on carries its current ID
        // and key epoch.
        val book = controller.hostedDavInventory().collections.single()
        // The engine as the controller builds it (guards, local commits under the session lock).
        assertEquals(1, controller.synchronizeHostedDavContacts(book.id, book.keyEpoch).published)
        assertEquals(MorgaDavContactSyncResult(0, 0, emptyList()), controller.synchronizeHostedDavContacts(book.id, book.keyEpoch))
    }

    /** A page with an image goes to the cloud (the image as a cloud file) and reaches another device. */
    @Test
    fun notesPageWithAnImageReachesAnotherDevice() = runBlocking {
        val controller = defaultMorgaCloudController()
        val email = register("notes-sync@example.test")
        controller.initializeVault(controller.login(email, PASSWORD), "tresor-passwort")
        setPlan(email, "abo")
        val session = controller.login(email, PASSWORD)
        // Each call builds a notes repository over its own empty in-memory storage, so "here" and
        // "there" share nothing except the cloud.
        fun device() = object : SecureTextStorage {
            val values = mutableMapOf<String, String>()
            override suspend fun read(name: String) = values[name]
            override suspend fun write(name: String, value: String) { values[name] = value }
            override suspend fun delete(name: String) { values.remove(name) }
        }.let { NotesRepository(session.userId, NotesImageStore(EncryptedCollectionStore(it, "notes"), it)) }
        val here = device()
        val section = here.createNotebook("Buch", "Bereich")
        // A PNG as a data URL, placed in a rich text page as an image insert followed by a
        // newline.
        val image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        val rich = """{"ops":[{"insert":{"image":"$image"}},{"insert":"\n"}]}"""
        here.save(NoteDocument("p", NOTE_PAGE_TYPE, section.id, "Bild", elements = listOf(NoteElement("e", richText = rich))))
        // flush returns true before the sync is run.
        assertTrue(here.flush())
        controller.synchronizeNotes(here)
        val key = checkNotNull(controller.vaultStateStore.load()).vaultKey
        // The attachment ID is computed from the user ID, the base64 part after the comma and the
        // vault key. The cloud has to hold a file under that ID.
        assertTrue(service.hasCalendarAttachment(session, service.calendarAttachmentId(session.userId, image.substringAfter(','), key)))
        val there = device()
        controller.synchronizeNotes(there)
        // The second device, synced from the cloud alone, gets the page with the same image source
        // back.
        assertEquals(listOf(image), NotesImages.sources(there.documents().single { it.id == "p" }))
    }

    @Test
    fun expiredAccessRefreshesUntilTheTokenIsUsedElsewhere() = runBlocking {
        val controller = defaultMorgaCloudController()
        val store = defaultMorgaCloudSessionStore()
        val session = controller.login(OTHER, PASSWORD)
        // Saving the session with an expiry of 0 makes it stale, so loadFreshSession has to
        // refresh it.
        store.save(session.copy(accessExpiresAtEpochMillis = 0))
        val fresh = checkNotNull(controller.loadFreshSession())
        // The refresh produced a new access token.
        assertNotEquals(session.accessToken, fresh.accessToken)
        // Another device used the refresh token first: this one must sign in again.
        service.refresh(fresh)
        // fresh's refresh token was already used by the direct refresh above. Marking it expired
        // again makes the controller try that used token.
        store.save(fresh.copy(accessExpiresAtEpochMillis = 0))
        assertFailsWith<CloudSignInRequired> { controller.loadFreshSession() }
        Unit
    }

    @Test
    fun teamEventRoundTripsThroughTheOriginals() = runBlocking {
        val controller = defaultMorgaCloudController()
        controller.initializeVault(controller.login(EVA, PASSWORD), "tresor-passwort")
        setPlan(EVA, "abo")
        // Logs in again after setPlan so the session is on "abo".
        val session = controller.login(EVA, PASSWORD)
        val team = newCalendarRecordId()
        controller.createTeamCalendar(team, "Team")
        val key = checkNotNull(controller.vaultStateStore.load()).vaultKey
        val event = CalendarEvent(uid = "planung", calendarId = "", title = "Planung", description = "", location = "",
            startEpochMillis = 1_800_000_000_000L, endEpochMillis = 1_800_003_600_000L, timeZoneId = "UTC",
            organizer = "", attendees = emptyList(), sequence = 0)
        // The originals are kept in the platform's secure storage, not in an in-memory map.
        val documents = CalendarOriginalDocuments(platformSecureTextStorage())
        // Writes a new record with previous revision 0 through the team original editor, using the
        // vault key. The result carries the decoded event.
        val written = normalTeamOriginalEditor(service, session, key, team, documents) {}.write(newCalendarRecordId(), 0, event)
        assertEquals("Planung", written.event?.title)
        // Read back by the controller: the feed's record carries the event of its original.
        val feed = controller.readTeamCalendars(listOf(team), listOf(team)).single { it.id == team }
        assertEquals("Planung", feed.records.single().originalEvent?.title)
    }

    @Test
    fun teamCalendarSharedThroughTheSettingsDialog() = runBlocking {
        val controller = defaultMorgaCloudController()
        controller.initializeVault(controller.login(GRETA, PASSWORD), "tresor-passwort")
        // Greta publishes a team identity. Without one, the later contact lookup could not report
        // her as verified.
        checkNotNull(controller.enableTeamCalendarIdentity())
        controller.initializeVault(controller.login(FRANZ, PASSWORD), "tresor-passwort")
        // The free plan keeps team calendars behind their gate.
        assertFails { controller.createTeamCalendar("team-franz", "Projekt") }
        setPlan(FRANZ, "abo")
        controller.login(FRANZ, PASSWORD)
        // After the plan change and a new login, the same creation that failed above succeeds.
        val calendar = controller.createTeamCalendar("team-franz", "Projekt")
        // Greta has a team identity: met for the first time, her key is trusted and the dialog may share at once.
        assertEquals("verified", controller.teamCalendarContact(GRETA).status)
        val empty = fetchTeamCalendarSharing(controller, calendar)
        // Shares with Greta at DETAILS, with no time buffers, starting from the empty sharing
        // state read just before.
        val shared = publishAndShareByAddress(controller, calendar, GRETA, null, true, null, mutableStateOf(false), false, empty,
            mutableStateOf(TeamCalendarRole.DETAILS), mutableStateOf(CalendarShareTimeBuffers()))
        val member = shared.members.single { it.email == GRETA }
        assertEquals(TeamCalendarRole.DETAILS, member.role)
        // Rotating the calendar's keys keeps Greta among the members.
        assertTrue(rotateCalendarKeys(controller, calendar).members.any { it.email == GRETA })
        // Renaming writes the name into the calendar's metadata; the list shows it after a reload.
        assertEquals("Neu", controller.renameOwnedTeamCalendar(controller.readTeamCalendars().single { it.id == calendar.calendarId }, "Neu").name)
        assertEquals("Neu", controller.readTeamCalendars().single { it.id == calendar.calendarId }.name)
        // Removing the member (no role) leaves the calendar unshared.
        assertTrue(controller.setTeamCalendarMember(calendar.calendarId, member.id, member.role, null).members.isEmpty())
    }

    /**
     * In the sharing dialog: the address of a member changes his role (adding him again is refused by the
     * cloud); a contact whose key changed (account made anew) is shared once "Neuen Schlüssel bestätigen" is pressed.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun sharingDialogChangesAMemberAndConfirmsAChangedKey() = runComposeUiTest {
        val controller = defaultMorgaCloudController()
        val owner = register("teamchef@example.test")
        val peer = register("kollegin@example.test")
        // Signs in as the peer, creates the vault and enables a team identity. The controller
        // keeps one session, so this switches it to the peer.
        suspend fun identity() = controller.initializeVault(controller.login(peer, PASSWORD), "tresor-passwort").also { controller.enableTeamCalendarIdentity() }
        val calendar = runBlocking {
            identity()
            setPlan(owner, "abo")
            controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
            // The block ends signed in as the owner, who creates the team calendar.
            controller.createTeamCalendar("team-chef", "Team")
        }
        // Reads the peer's current role from the cloud, or null if the peer is not a member.
        fun role() = runBlocking { controller.teamCalendarSharing(calendar.calendarId).members.singleOrNull { it.email == peer }?.role }
        setContent { de.teltedex.caldavmail.ui.TeamCalendarSharingDialog(controller, calendar, onDismiss = {}) }
        // Drives the dialog once: choose the contact by address, wait for the given status text,
        // optionally switch the role from one label to another, then save. When the save button
        // differs from "Zugriff speichern", it waits for that second button and presses it too.
        fun share(status: String, from: String, to: String?, save: String) {
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Choose contact").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Choose contact").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Contact").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Contact").performTextReplacement(peer)
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Use this address").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Use this address").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(status).fetchSemanticsNodes().isNotEmpty() }
            if (to != null) {
                // Picks the last node carrying the current role label and then the new one.
                onAllNodesWithText(from).onLast().performClick()
                onNodeWithText(to).performClick()
            }
            onNodeWithText("Zugriff speichern").performScrollTo().performClick()
            if (save != "Zugriff speichern") {
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(save).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(save).performScrollTo().performClick()
            }
        }
        // The first share adds the peer at DETAILS. The second opens the same address again and
        // changes the role to BUSY instead of adding a member.
        share("Kontakt bestätigt.", "Sieht nur belegt/frei", "Sieht alle Details", "Zugriff speichern")
        waitUntil(timeoutMillis = 10_000) { role() == TeamCalendarRole.DETAILS }
        share("Kontakt bestätigt.", "Sieht alle Details", "Sieht nur belegt/frei", "Zugriff speichern")
        waitUntil(timeoutMillis = 10_000) { role() == TeamCalendarRole.BUSY }
        runBlocking {
            // Deletes the peer's account and registers the address again with a new identity, so
            // the owner's stored key for this contact no longer matches.
            assertTrue(controller.deleteAccount(controller.login(peer, PASSWORD), PASSWORD))
            register(peer)
            identity()
            // Switches the controller back to the owner before the dialog acts again.
            controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
        }
        // An empty role label and a null target leave the role as it is. The share only goes
        // through after "Neuen Schlüssel bestätigen", and the role stays BUSY.
        share("Die Schlüssel dieses Kontakts haben sich geändert.", "", null, "Neuen Schlüssel bestätigen")
        waitUntil(timeoutMillis = 10_000) { role() == TeamCalendarRole.BUSY }
    }

    @Test
    fun ownPublicationListedForItsShareButton() = runBlocking {
        val controller = defaultMorgaCloudController()
        controller.initializeVault(controller.login(HANS, PASSWORD), "tresor-passwort")
        // Publishing on the free plan fails.
        assertFails { controller.publishExistingCalendar("morga:hans", "Privat", false) { emptyList() } }
        setPlan(HANS, "abo")
        controller.login(HANS, PASSWORD)
        // An hour-long event starting 24 hours from now (86_400_000 ms) and ending 25 hours from
        // now (90_000_000 ms).
        val event = CalendarEvent(uid = "arzt", calendarId = "morga:hans", title = "Arzt", description = "", location = "",
            startEpochMillis = System.currentTimeMillis() + 86_400_000L, endEpochMillis = System.currentTimeMillis() + 90_000_000L,
            timeZoneId = "UTC", organizer = "", attendees = emptyList(), sequence = 0)
        controller.publishExistingCalendar("morga:hans", "Privat", false) { listOf(event) }
        // The publication appears among the team calendars with kind "publication" and role
        // "owner".
        val publication = controller.readTeamCalendars().single { it.kind == "publication" && it.role == "owner" }
        assertEquals("Privat", publication.name)
        assertTrue(loadTeamCalendarSharing(controller, publication).members.isEmpty())
        // The owner's buffers of one published event (the publication time buffer dialog's save, as the grid joins it).
        val feed = controller.readTeamCalendars(listOf(publication.id), listOf(publication.id)).single { it.id == publication.id }
        val record = feed.records.single()
        // Builds the event as the grid shows it. The calendar ID is the feed's source ID, the
        // resource ID is the record ID, and the etag is the record revision as text.
        val shown = feed.detailEvent(record).copy(calendarId = feed.sourceId, resourceId = record.id, etag = "${record.revision}")
        val viewed = mutableStateOf<CalendarEvent?>(shown)
        val team = TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {})
        // The save lambda passes the dialog's buffers to applyPublicationTimeBuffers, using empty
        // buffers when they are null. The state given in is 15 before and 30 after.
        publicationTimeBufferSave({ applyPublicationTimeBuffers(controller, feed, shown, team, viewed, it ?: CalendarEventTimeBuffers()) }, {},
            mutableStateOf(CalendarEventTimeBuffers(15, 30)), mutableStateOf(""), mutableStateOf(true))
        // The viewed event is updated in place with the new buffers.
        assertEquals(CalendarEventTimeBuffers(15, 30), viewed.value?.teamTimeBuffers)
        val again = controller.readTeamCalendars(listOf(feed.id), listOf(feed.id)).single { it.id == feed.id }
        // A new read from the cloud shows the same buffers, so they were stored and not only
        // applied to the view.
        assertEquals(CalendarEventTimeBuffers(15, 30), again.detailEvent(again.records.single()).teamTimeBuffers)
    }

    @Test
    fun groupVisibilityKeepsTheOwnerIndividual() {
        // Two feeds with the same owner "o" form one group.
        fun feed(id: String) = TeamCalendarFeed(id, "details", id, false, emptyList(), ownerId = "o")
        val group = listOf(feed("a"), feed("b"))
        // Showing group[1] with "a" already visible yields both members of the group plus the
        // owner's individual entry.
        val visible = updateTeamCalendarGroupVisibility(listOf("team-calendar:a"), group, group[1], group)
        assertEquals(setOf("team-calendar:a", "team-calendar:b", "team-calendar:owner:o:individual"), visible.toSet())
        // A null selection removes every group member's entry from the visible list.
        assertTrue(updateTeamCalendarGroupVisibility(visible, group, null, group).none { it == "team-calendar:a" || it == "team-calendar:b" })
    }

    @Test
    fun calendarOriginalRecordRoundTripsThroughTheCloud() = runBlocking {
        val controller = defaultMorgaCloudController()
        setPlan(FRITZ, "abo")
        val session = controller.login(FRITZ, PASSWORD)
        controller.initializeVault(session, "tresor-passwort")
        val key = checkNotNull(controller.vaultStateStore.load()).vaultKey
        val documents = CalendarOriginalDocuments(platformSecureTextStorage())
        // Publishes an iCalendar document to the local originals. Its reference and single
        // component link the stored event to it.
        val document = documents.publish("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n" +
            "UID:abstimmung\r\nDTSTAMP:20270115T080000Z\r\nDTSTART:20270115T090000Z\r\nDTEND:20270115T100000Z\r\n" +
            "SUMMARY:Abstimmung\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        val stored = StoredCalendarEvent(newCalendarRecordId(), morgaCalendarSourceId("kalender"), document.readEvents().single(),
            original = CalendarOriginalLink(document.reference, document.components.single()))
        fun record(row: StoredCalendarEvent) =
            CollectionRecord("calendar.event", row.recordId, CalendarEventStoreCodec.encodeRecord(row), minimumFormatVersion = 2)
        // externalize turns the record into a cloud change that refers to the original, keeping
        // format version 2.
        val change = CalendarOriginalRecordSync(service, session, key, documents).externalize(record(stored))
        assertEquals(2, change.formatVersion)
        val remote = CalendarOriginalRecordSync(service, session, key, documents)
            .hydrate(MorgaSyncRecord(change.type, change.id, 1, false, change.cipher))
        assertEquals("Abstimmung", CalendarEventStoreCodec.decodeRecord(remote.payload, 1, false).event.title)
        // An event that no longer matches its original is not sent.
        val edited = stored.copy(event = stored.event.copy(title = "Geändert"))
        // With the title changed, the event no longer matches its original, so externalize fails.
        assertFails { CalendarOriginalRecordSync(service, session, key, documents).externalize(record(edited)) }
    }

    /** A new MOrga calendar goes to the cloud, then its event out over hosted DAV, once. */
    @Test
    fun hostedCalendarPublishesItsEventOverDav() = runBlocking {
        val controller = defaultMorgaCloudController()
        val email = register("kalender-dav@example.test")
        controller.initializeVault(controller.login(email, PASSWORD), "tresor-passwort")
        setPlan(email, "abo")
        val session = controller.login(email, PASSWORD)
        val store = defaultCalendarEventStore()
        val status = mutableStateOf("")
        // Creates the "Privat" calendar and syncs it to the cloud. The empty lambda ignores its
        // two arguments, and status takes the status text.
        createAndSyncCalendar(store, "Privat", { _, _ -> }, MorgaI18n(MorgaLanguage.GERMAN), controller, status)
        val calendar = store.snapshot().calendars.single { it.name == "Privat" }
        // The event is marked as a local MOrga event, so the cloud sync picks it up and reports
        // more than zero changes.
        val saved = store.upsert(calendar.sourceId, "Privat", CalendarEvent(uid = "zahnarzt", calendarId = calendar.sourceId, title = "Zahnarzt",
            description = "", location = "", startEpochMillis = 1_800_000_000_000L, endEpochMillis = 1_800_003_600_000L,
            timeZoneId = "UTC", organizer = "", attendees = emptyList(), sequence = 0, origin = CalendarEventOrigin.MORGA_LOCAL), true, false)
        assertTrue(controller.synchronizeCalendarEvents(store) > 0)
        // Selecting the calendar for DAV (as the settings switch does) publishes its event.
        val listed = controller.hostedDavInventory().collections.single { it.id == calendar.id }
        // Runs the same selection the settings switch runs, for the calendar as listed in the
        // inventory.
        runHostedDavSelection(controller, listed, mutableStateOf("Privat"), mutableStateOf(null), session.userId,
            mutableStateOf(false), mutableStateOf(null))
        val shared = controller.hostedDavInventory().collections.single { it.id == calendar.id }
        assertTrue(shared.davEnabled)
        // The selected-collection sync reports no failed collections.
        assertEquals(emptySet(), checkNotNull(controller.synchronizeHostedDavSelected()).failedCollections)
        controller.synchronizeHostedDavCalendars(shared.id, shared.keyEpoch)
        val resource = controller.hostedDavResources(shared.id, shared.keyEpoch).current().resources.single()
        // The DAV resource comes back as base64, and calendarOriginalBytes decodes it into
        // iCalendar text.
        val text = controller.hostedDavResources(shared.id, shared.keyEpoch).resource(resource.uri, resource.revision).resourceBase64
        assertTrue(calendarOriginalBytes(checkNotNull(text)).decodeToString().contains("SUMMARY:Zahnarzt"))
        // A second calendar sync finds nothing to publish or change.
        assertEquals(MorgaDavCalendarSyncResult(0, 0, emptyList()), controller.synchronizeHostedDavCalendars(shared.id, shared.keyEpoch))
        // Renamed afterwards, the event reaches its DAV collection when the DAV settings run their sync (inventory first).
        store.upsert(calendar.sourceId, "Privat", saved.copy(title = "Kontrolle"), true, false)
        val unlocked = mutableStateOf(false)
        val settings = mutableStateOf(controller.hostedDavSettings())
        // The inventory sync runs first, then the selected collections are synced and the settings
        // reloaded. The changed title then reaches the DAV resource.
        syncAllHostedDavData(session.userId, controller, unlocked, settings)
        syncSelectedAndReload(controller, session.userId, unlocked, settings)
        val changed = controller.hostedDavResources(shared.id, shared.keyEpoch).current().resources.single()
        val changedText = controller.hostedDavResources(shared.id, shared.keyEpoch).resource(changed.uri, changed.revision).resourceBase64
        assertTrue(calendarOriginalBytes(checkNotNull(changedText)).decodeToString().contains("SUMMARY:Kontrolle"))
    }

    /** An assignment remembered for a series in the reader's prompt is found for its next occurrence. */
    @Test
    fun seriesAssignmentIsRememberedThroughTheCloud() = runBlocking {
        val controller = defaultMorgaCloudController()
        val session = controller.login(register("ida@example.test"), PASSWORD)
        controller.initializeVault(session, "tresor-passwort")
        val account = AccountDraft("ida@example.test", "ida", "pw", "localhost", 993, "localhost", 465, "https://localhost/cal/")
        // Builds the details of one occurrence of the series "serie", differing only in its
        // recurrence ID.
        fun occurrence(recurrenceId: String) = CalendarInvitationDetails("REQUEST", "serie", 1, "Jour fixe", "", "", "chef@example.test",
            listOf("ida@example.test"), 0L, 3_600_000L, "UTC", "", recurrenceId, "", true)
        // Links the occurrence of 5 January to the resource in the account's calendar.
        val link = calendarAssignmentLink(account, account, account.calendarUrl, occurrence("20270105T090000Z"),
            "https://localhost/cal/jour-fixe.ics", "jour-fixe", "chef@example.test")
        // The link is stored through the cloud for this user, and the call reports true.
        assertTrue(rememberSeriesAssignment(session.userId, link))
        // The next week's occurrence finds the remembered link, which resolves to the same
        // resource URL.
        val next = checkNotNull(rememberedSeriesLink(account, occurrence("20270112T090000Z")))
        assertEquals("https://localhost/cal/jour-fixe.ics", next.rememberedOccurrenceAssignment(account)?.resourceUrl)
        // The whole series (no recurrence id) is not assigned this way.
        assertNull(rememberedSeriesLink(account, occurrence("")))
    }

    /** Events imported into a local MOrga calendar for the cloud are sent at once (SyncImportedEventsAction). */
    @Test
    fun importedEventsGoToTheCloudAtOnce() = runBlocking {
        val controller = defaultMorgaCloudController()
        val email = register("import@example.test")
        setPlan(email, "abo")
        val session = controller.login(email, PASSWORD)
        controller.initializeVault(session, "tresor-passwort")
        // Each call makes an event store over its own empty in-memory storage, standing for a
        // separate device.
        fun store() = EncryptedCalendarEventStore(object : SecureTextStorage {
            val values = mutableMapOf<String, String>()
            override suspend fun read(name: String) = values[name]
            override suspend fun write(name: String, value: String) { values[name] = value }
            override suspend fun delete(name: String) { values.remove(name) }
        })
        val imported = store()
        val event = CalendarEvent(uid = "import-1", calendarId = defaultCalendarFileSourceId, title = "Messe", description = "", location = "",
            startEpochMillis = 1_800_000_000_000L, endEpochMillis = 1_800_003_600_000L, timeZoneId = "UTC", organizer = "",
            attendees = emptyList(), sequence = 0)
        // Imports one event into the default file source with the cloud flag set, for this user.
        // The import reports one event.
        assertEquals(1, imported.importLocalEvents(listOf(event), true, defaultCalendarFileSourceId, session.userId).imported)
        val pending = mutableStateOf(true)
        // Invoking the action sends the import and clears the pending flag.
        SyncImportedEventsAction(imported, pending)()
        assertFalse(pending.value)
        // Another device of the same user receives it.
        val other = store()
        // The second store starts empty and gets the event only from the cloud sync.
        controller.synchronizeCalendarEvents(other)
        assertTrue(other.snapshot().records.any { !it.deleted && it.event.title == "Messe" })
    }

    /** A wrong password keeps the account and names the fault. */
    @Test
    fun accountDeletionWithAWrongPasswordSaysSo() = runBlocking {
        val controller = defaultMorgaCloudController()
        val email = register("loeschen@example.test")
        // Each deletion attempt uses a fresh login. The wrong password fails with a code, and the
        // account stays, as the later deletion with the right password shows.
        val failure = assertFailsWith<MorgaAccountDeletionFailure> { controller.deleteAccount(controller.login(email, PASSWORD), "falsch") }
        assertEquals("account_password_incorrect", failure.code)
        assertTrue(controller.deleteAccount(controller.login(email, PASSWORD), PASSWORD))
    }

    /** Signed out in the account block, then signed in again: the sign-out message goes. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun signInAfterSignOutDropsTheSignOutMessage() = runComposeUiTest {
        val email = register("wieder@example.test")
        // The session exists before the settings block is shown, so it opens in the signed-in
        // state.
        runBlocking { defaultMorgaCloudController().login(email, PASSWORD) }
        setContent { MorgaCloudAccountSettings(defaultDiagnosticService()) {} }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Abmelden").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Abmelden").performClick()
        // After sign-out, the message is shown and the sign-in fields appear.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Auf diesem Gerät abgemeldet.").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("E-Mail-Adresse").performTextInput(email)
        onNodeWithText("Passwort des MOrga-Kontos").performTextInput(PASSWORD)
        onNodeWithText("Anmelden").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Abmelden").fetchSemanticsNodes().isNotEmpty() }
        // Once signed in again, the sign-out message is gone.
        assertTrue(onAllNodesWithText("Auf diesem Gerät abgemeldet.").fetchSemanticsNodes().isEmpty())
    }

    /** The admin's override comes back by language and changes the program's text. */
    @Test
    fun adminOverrideChangesTheProgramText() = runBlocking {
        val controller = defaultMorgaCloudController()
        val admin = controller.login(ADMIN, PASSWORD)
        val loaded = controller.adminTranslations(admin.userId)
        // The German catalog starts with "Verwaltung" for this key.
        assertEquals("Verwaltung", loaded.catalogs.getValue("de")["admin.title"])
        // The update needs the revision just loaded. It returns the overrides by language.
        val saved = controller.updateTranslation(admin.userId, loaded.revision, "admin.title", mapOf("de" to "Leitstand"))
        assertEquals("Leitstand", saved.overrides.getValue("de")["admin.title"])
        // The program's text only reflects the override after the translations are refreshed.
        refreshMorgaTranslations()
        assertEquals("Leitstand", MorgaI18n(MorgaLanguage.GERMAN).text("admin.title"))
        // Sets the override to null, passing the revision returned by the save.
        controller.updateTranslation(admin.userId, saved.revision, "admin.title", null)
        Unit
    }

    /** A MOrga address book made on "abo" reaches the cloud and the DAV inventory. */
    @Test
    fun managedBookReachesTheDavInventory() = runBlocking {
        val controller = defaultMorgaCloudController()
        val email = register("dav-bestand@example.test")
        controller.initializeVault(controller.login(email, PASSWORD), "tresor-passwort")
        setPlan(email, "abo")
        controller.login(email, PASSWORD)
        // Creates the book while signed in on "abo". The sync then brings it into the DAV
        // inventory as an address book.
        val book = createManagedMorgaBook("Kontakte", controller)
        syncManagedMorgaBook(controller, book)
        assertTrue(controller.hostedDavInventory().collections.any { it.kind == "addressbook" })
        // Renamed from the settings only while the book's own account is signed in.
        val i18n = MorgaI18n(MorgaLanguage.GERMAN)
        // The rename succeeds for the signed-in owner, and the repository shows the new name.
        renameBook(book, controller, "Familie", i18n, mutableStateOf(book))
        assertEquals("Familie", book.repository.books().single { it.id == book.book.id }.name)
        // With another account signed in, the same rename fails.
        controller.login(OTHER, PASSWORD)
        assertFails { renameBook(book, controller, "Andere", i18n, mutableStateOf(book)) }
    }

    /** An own calendar's row in the calendar settings publishes it; the sync refreshes the publication. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun ownCalendarPublishedFromItsSettingsRow() = runComposeUiTest {
        val controller = defaultMorgaCloudController()
        val email = register("veroeffentlichen@example.test")
        // Signed in on "free" without a vault, nothing is known of the publication: the row claims none.
        runBlocking { controller.login(email, PASSWORD) }
        // The row for the default own calendar, shown with no other calendars.
        setContent { OwnCalendarPublicationSettings(emptyList()) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("„MOrga“ teilen").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodesWithText("Nur lesbar veröffentlicht").fetchSemanticsNodes().isEmpty())
        runBlocking {
            controller.initializeVault(controller.login(email, PASSWORD), "tresor-passwort")
            setPlan(email, "abo")
            controller.login(email, PASSWORD)
        }
        // After the plan change and vault setup, the share button opens the dialog that publishes
        // the calendar.
        onNodeWithContentDescription("„MOrga“ teilen").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Jetzt veröffentlichen").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Jetzt veröffentlichen").performClick()
        // Reads the publication target of the default file source directly from the controller,
        // each time it is called.
        fun target() = runBlocking { controller.calendarPublicationTarget(defaultCalendarFileSourceId, false) }
        // Polls until the publication made through the UI is visible.
        waitUntil(timeoutMillis = 10_000) { target().isPublished() }
        val before = target().revision
        // A publication sync with no accounts and default preferences still refreshes this
        // publication, raising its revision.
        runBlocking { synchronizeCalendarPublications(emptyList(), defaultCalendarEventReader(), MailPreferences()) }
        assertTrue(target().revision > before)
    }

    /** The signed-in block's "sync vault" synchronizes the unlocked vault and names its revision. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun vaultSyncedByHandNamesItsRevision() = runComposeUiTest {
        val controller = defaultMorgaCloudController()
        val email = register("tresor@example.test")
        runBlocking {
            setPlan(email, "abo")
            // The account password is used as the vault password here too.
            controller.initializeVault(controller.login(email, PASSWORD), PASSWORD)
            // A preference switched back to the vault takes the vault's value at the next sync, then is ordinary again.
            controller.setVaultPreferenceLocal(VaultPreference.entries.first(), true)
            controller.setVaultPreferenceLocal(VaultPreference.entries.first(), false)
        }
        // Reads the set of preferences marked as following the vault, for the saved session's
        // user.
        fun following() = runBlocking { VaultPreferencePolicy.load(controller.preferencesStore, checkNotNull(controller.loadSavedSession()).userId).followVault }
        assertEquals(setOf(VaultPreference.entries.first()), following())
        setContent { MorgaCloudAccountSettings(defaultDiagnosticService()) {} }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Tresor synchronisieren").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Tresor synchronisieren").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Tresor-Stand", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // After the manual sync, the preference took the vault's value and no longer follows it.
        assertTrue(following().isEmpty())
    }

    /** A publication's shared buffer reaches the recipient, whose grid shows the busy time widened by it. */
    @Test
    fun publicationBufferWidensTheRecipientsBusyTime() = runBlocking {
        val controller = defaultMorgaCloudController()
        val owner = register("ida@example.test")
        val recipient = register("jan@example.test")
        setPlan(recipient, "abo")
        controller.initializeVault(controller.login(recipient, PASSWORD), "tresor-passwort")
        checkNotNull(controller.enableTeamCalendarIdentity())
        setPlan(owner, "abo")
        controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
        val start = 1_800_000_000_000L
        val event = CalendarEvent(uid = "kunde", calendarId = "morga:ida", title = "Kunde", description = "", location = "",
            startEpochMillis = start, endEpochMillis = start + 3_600_000L, timeZoneId = "UTC", organizer = "",
            attendees = emptyList(), sequence = 0)
        // The owner publishes an hour-long event starting at start.
        val calendar = controller.publishExistingCalendar("morga:ida", "Privat", false) { listOf(event) }
        // The sharing dialog checks the contact, then saves 15 minutes before as the shared buffers and adds him.
        assertEquals("verified", controller.teamCalendarContact(recipient).status)
        // Shares with the recipient at BUSY, with shared buffers of 15 minutes before and none
        // after, after confirming the contact.
        publishAndShareByAddress(controller, calendar, recipient, null, true, null, mutableStateOf(true), true,
            fetchTeamCalendarSharing(controller, calendar), mutableStateOf(TeamCalendarRole.BUSY),
            mutableStateOf(CalendarShareTimeBuffers(15, 0)))
        // Switches to the recipient, whose view of the feed is read next.
        controller.initializeVault(controller.login(recipient, PASSWORD), "tresor-passwort")
        val feeds = controller.readCalendarWorkspaceFeeds(listOf(calendar.calendarId), listOf(calendar.calendarId))
        val shown = setOf(feeds.single().sourceId)
        // A window from one day before to one day after the event.
        val window = CalendarWindow(start - 86_400_000L, start + 86_400_000L, "", 0, 2)
        // Projects the visible events with buffers included. The busy block starts 15 minutes
        // early: 1_800_000_000_000 − 900_000 = 1_799_999_100_000, while the end stays at start +
        // 3_600_000.
        val busy = calendarBufferGridProjection(feeds, visibleTeamCalendarEvents(feeds, shown, window, "Busy", includeTimeBuffers = true) { it.name },
            false, emptyMap()) { it.title }.events.single()
        assertEquals(start - 15 * 60_000L to start + 3_600_000L, busy.startEpochMillis to busy.endEpochMillis)
    }

    @Test
    fun teamEventSavedInTheEditorShowsForTheMember() = runBlocking {
        val controller = defaultMorgaCloudController()
        val member = register("mitglied@example.test")
        controller.initializeVault(controller.login(member, PASSWORD), "tresor-passwort")
        checkNotNull(controller.enableTeamCalendarIdentity())
        val owner = register("chefin@example.test")
        controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
        setPlan(owner, "abo")
        controller.login(owner, PASSWORD)
        val calendar = controller.createTeamCalendar(newCalendarRecordId(), "Projekt")
        // The contact lookup is done before sharing, as the dialog does it.
        controller.teamCalendarContact(member)
        publishAndShareByAddress(controller, calendar, member, null, true, null, mutableStateOf(false), false,
            fetchTeamCalendarSharing(controller, calendar), mutableStateOf(TeamCalendarRole.DETAILS), mutableStateOf(CalendarShareTimeBuffers()))
        // The owner saves a new event in the team calendar through the editor's save.
        val id = "team-calendar:${calendar.calendarId}"
        val option = AccountCalendarOption("", CalendarCollection(id, "Projekt"), id)
        val start = 1_800_000_000_000L
        val draft = mutableStateOf<CalendarEventDraft?>(CalendarEventDraft(start, start + 3_600_000L, id, newRecordId = newCalendarRecordId()))
        val error = mutableStateOf<String?>(null)
        val team = TeamCalendarReadState()
        val edit = CalendarEventEdit("Abnahme", "", "", start, start + 3_600_000L, id, null, CalendarShowAs.BUSY, null, null, emptyList(),
            emptySet(), emptyList(), false, null, "UTC", "", false, CalendarUpdateNotification.NONE, "")
        // Saves through the same function the editor uses. The error state stays null on success.
        saveCalendarEvent(
            option, draft.value!!, edit, team, emptyList(), controller, TeamCalendarWorkspace(team, {}, {}, {}), "", defaultCalendarEventStore(),
            defaultDeviceCalendarGateway(), defaultCalendarMutationQueue(), MailPreferences(), "", listOf(option), MorgaI18n(MorgaLanguage.GERMAN),
            setOf(id), "", "", "", {}, draft, error, defaultMessageSender(), mutableStateOf(emptySet()), mutableStateOf(null), mutableStateOf(true),
        )
        assertNull(error.value)
        // The member's grid shows it among her team calendars.
        controller.initializeVault(controller.login(member, PASSWORD), "tresor-passwort")
        val feeds = controller.readCalendarWorkspaceFeeds(listOf(calendar.calendarId), listOf(calendar.calendarId))
        val window = CalendarWindow(start - 86_400_000L, start + 86_400_000L, "", 0, 2)
        assertEquals(listOf("Abnahme"), visibleTeamCalendarEvents(feeds, setOf(id), window, "busy") { it.name }.map { it.title })
    }

    /** A new team event saved with a participant and "Send an invitation" sends the invitation. */
    @Test
    fun newTeamEventSendsItsInvitation() = runBlocking {
        val controller = defaultMorgaCloudController()
        val owner = register("einladung@example.test")
        controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
        setPlan(owner, "abo")
        controller.login(owner, PASSWORD)
        val id = "team-calendar:${controller.createTeamCalendar(newCalendarRecordId(), "Projekt").calendarId}"
        val option = AccountCalendarOption("", CalendarCollection(id, "Projekt"), id)
        val start = 1_800_000_000_000L
        val draft = CalendarEventDraft(start, start + 3_600_000L, id, newRecordId = newCalendarRecordId())
        // One attendee, with the flag after the organizer set, which the test's doc comment names
        // as sending the invitation.
        val edit = CalendarEventEdit("Projekt Review", "", "", start, start + 3_600_000L, id, null, CalendarShowAs.BUSY, null, null,
            listOf("other@localhost"), emptySet(), emptyList(), false, null, "Etc/UTC", owner, true, CalendarUpdateNotification.NONE, "")
        val invited = mutableListOf<CalendarEvent>()
        // Delegates to the default sender but records each invitation instead of sending it.
        val sender = object : AccountMessageSender by defaultMessageSender() {
            override suspend fun sendCalendarInvitation(account: AccountDraft, event: CalendarEvent) = CalendarMailDelivery().also { invited += event }
        }
        val mailError = mutableStateOf<String?>(null)
        saveCalendarEvent(
            option, draft, edit, TeamCalendarReadState(), listOf(AccountDraft(owner, "o", "pw", "127.0.0.1", 1, "127.0.0.1", 1, "")), controller,
            TeamCalendarWorkspace(TeamCalendarReadState(), {}, {}, {}), "", defaultCalendarEventStore(), defaultDeviceCalendarGateway(),
            defaultCalendarMutationQueue(), MailPreferences(), "", listOf(option), MorgaI18n(MorgaLanguage.GERMAN), setOf(id), "", "", "", {},
            mutableStateOf(draft), mutableStateOf(null), sender, mutableStateOf(emptySet()), mailError, mutableStateOf(true),
        )
        // No mail error is reported, and exactly one invitation went out, to the one attendee.
        assertNull(mailError.value)
        assertEquals(listOf("other@localhost"), invited.single().attendees)
    }

    @Test
    fun teamEventMovedInTheGrid() = runBlocking {
        val controller = defaultMorgaCloudController()
        val owner = register("raster@example.test")
        controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
        setPlan(owner, "abo")
        controller.login(owner, PASSWORD)
        val calendar = controller.createTeamCalendar(newCalendarRecordId(), "Raster").calendarId
        val start = 1_800_000_000_000L
        // Writes the event with previous revision 0, allowing a create.
        controller.writeTeamCalendarEvent(calendar, newCalendarRecordId(), 0, CalendarEvent(uid = "raster", calendarId = "", title = "Raster",
            description = "", location = "", startEpochMillis = start, endEpochMillis = start + 3_600_000L, timeZoneId = "UTC",
            organizer = "", attendees = emptyList(), sequence = 0), confirmCreateOnFailure = true)
        val window = CalendarWindow(start - 86_400_000L, start + 86_400_000L, "", 0, 2)
        suspend fun shown() = visibleTeamCalendarEvents(controller.readCalendarWorkspaceFeeds(listOf(calendar), listOf(calendar)),
            setOf("team-calendar:$calendar"), window, "busy") { it.name }.single()
        val original = shown()
        // Moves the event one hour later while keeping its length.
        val moved = original.copy(startEpochMillis = start + 3_600_000L, endEpochMillis = start + 7_200_000L)
        // The grid's drop goes through the workspace's team commit, as CalendarWorkspace joins it.
        var committed: TeamCalendarGridCommit? = null
        // Each call drops the original onto the moved position. The commit lambda calls the
        // controller and keeps the commit it returns.
        suspend fun drop() = saveGridDrop(CalendarGridUpdateChoice.SAVE_ONLY, original, moved, CalendarGridEditing(), emptyList(),
            defaultCalendarEventStore(), JvmAccountCalendarEventReader(), emptyList(), defaultMessageSender(), mutableStateOf(emptySet()),
            mutableStateOf(null), "", { e, p, s -> controller.commitTeamCalendarGridEdit(e, p, s).also { committed = it } })
        assertEquals(moved.startEpochMillis, drop()?.startEpochMillis)
        // The commit used the revision from the event's etag as its previous revision.
        assertEquals(original.etag.toLong(), committed?.previousRevision)
        assertEquals(moved.startEpochMillis, shown().startEpochMillis)
        // A drop from the stale position is refused.
        assertFailsWith<CalendarGridConflict> { drop() }
        Unit
    }

    /** For a team event: the attendee's REPLY in the organizer's inbox reaches the team calendar through the mail monitor. */
    @Test
    fun teamInvitationReplyFromTheInboxSetsTheAttendeesAnswer() = runBlocking {
        // A certificate for localhost, stored in a PKCS12 key store that the GreenMail properties
        // point to.
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val dir = kotlin.io.path.createTempDirectory("team-reply-tls").toFile()
        fun store(name: String, fill: KeyStore.() -> Unit) = File(dir, name).also { file ->
            KeyStore.getInstance("PKCS12").apply { load(null, null); fill(); file.outputStream().use { store(it, "changeit".toCharArray()) } }
        }
        System.setProperty("greenmail.tls.keystore.file", store("server.p12") { setKeyEntry("localhost", held.keyPair.private, "changeit".toCharArray(), arrayOf(held.certificate)) }.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        // Port 0 lets the system choose a free port, and the test later reads it from
        // mail.imaps.port.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS)).apply { start() }
        // GreenMail keeps the first key store of the JVM and the default TLS context is fixed once an earlier test made an
        // HTTP client: trust the certificate this server presents, for this test only.
        val defaultTls = SSLContext.getDefault()
        // Replaces the default TLS context with one trusting the key store of GreenMail's socket
        // factory. The finally block restores the saved context.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init((DummySSLServerSocketFactory.getDefault() as DummySSLServerSocketFactory).keyStore) }.trustManagers, null)
        })
        try {
            val controller = defaultMorgaCloudController()
            val owner = register("einlader@example.test")
            controller.initializeVault(controller.login(owner, PASSWORD), "tresor-passwort")
            setPlan(owner, "abo")
            controller.login(owner, PASSWORD)
            val calendar = controller.createTeamCalendar(newCalendarRecordId(), "Runde").calendarId
            val record = newCalendarRecordId()
            val start = 1_800_000_000_000L
            controller.writeTeamCalendarEvent(calendar, record, 0, CalendarEvent(uid = "runde", calendarId = "", title = "Runde",
                description = "", location = "", startEpochMillis = start, endEpochMillis = start + 3_600_000L, timeZoneId = "UTC",
                organizer = owner, attendees = listOf("gast@example.test"), sequence = 0), confirmCreateOnFailure = true)
            // A REPLY accepting the event. Its UID is built from the calendar and record IDs,
            // which is how the monitor has to tie it to the team event.
            val reply = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REPLY\r\nBEGIN:VEVENT\r\n" +
                "UID:morga-team-$calendar.$record@morga.invalid\r\nSEQUENCE:0\r\nDTSTAMP:20260301T080000Z\r\nDTSTART:20270115T080000Z\r\n" +
                "ORGANIZER:mailto:$owner\r\nATTENDEE;PARTSTAT=ACCEPTED:mailto:gast@example.test\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
            // Creates the owner's mailbox on the test server and delivers the reply to it as a
            // text/calendar message.
            mail.setUser(owner, "einlader", "secret").deliver(MimeMessage(Session.getInstance(java.util.Properties())).apply {
                setFrom(InternetAddress("gast@example.test")); setRecipients(jakarta.mail.Message.RecipientType.TO, owner)
                subject = "Zugesagt: Runde"; setContent(reply, "text/calendar; charset=UTF-8; method=REPLY"); saveChanges()
            })
            val account = AccountDraft(owner, "einlader", "secret", "localhost", mail.imaps.port, "localhost", 465, "")

            // One pass of the mail monitor over this account reads the inbox and applies the
            // reply.
            defaultCalendarMailMonitor().synchronize(listOf(account), MailPreferences())

            val window = CalendarWindow(start - 86_400_000L, start + 86_400_000L, "", 0, 2)
            val shown = visibleTeamCalendarEvents(controller.readCalendarWorkspaceFeeds(listOf(calendar), listOf(calendar)),
                setOf("team-calendar:$calendar"), window, "busy") { it.name }.single()
            // The attendee's answer on the team event is now ACCEPTED.
            assertEquals(InvitationAnswer.ACCEPTED, shown.attendeeStatuses["gast@example.test"])
        } finally {
            mail.stop()
            SSLContext.setDefault(defaultTls)
        }
    }

    private fun register(email: String): String {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${System.getProperty("morga.calendarOriginalApiUrl")}/auth/register"))
            .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email","password":"$PASSWORD"}""")).build(),
            HttpResponse.BodyHandlers.discarding())
        // Returns the address, so a test can register and keep it in one step.
        return email
    }

    /** With Plus a new mail account without a calendar of its own takes the local MOrga calendar for new events. */
    @Test
    fun mailAccountSavedWithCalendarMailAccessTakesTheLocalCalendar() = runBlocking {
        val controller = defaultMorgaCloudController()
        controller.login(IDA, PASSWORD)
        val draft = AccountDraft(IDA, "ida", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        suspend fun save(): AccountDraft? {
            var saved: AccountDraft? = null
            // Runs the account save and keeps the account passed to the save callback. The result
            // is null if the callback is not called.
            finishSavingAccount(true, 0, { saved = it }, draft, null, mutableStateOf(true), mutableStateOf(0), mutableStateOf(null),
                defaultCalendarDiscovery(), mutableStateOf(null), mutableStateOf(true))
            return saved
        }
        // On the free plan, the account is saved unchanged.
        assertEquals(draft, save())
        setPlan(IDA, "plus")
        controller.login(IDA, PASSWORD)
        val saved = assertNotNull(save())
        // With Plus, the saved account's default calendar for new events is the local MOrga
        // calendar.
        assertEquals("@morga.local" to "morga://local", saved.defaultNewEventCalendarAccountEmail to saved.defaultNewEventCalendarUrl)
    }

    /**
     * Signs in as the admin, finds the account by address and sets its plan. single throws if the
     * address is not listed.
     */
    private suspend fun setPlan(email: String, plan: String) {
        val admin = service.login(ADMIN, PASSWORD, null)
        service.updateAdminAccount(admin, service.listAdminAccounts(admin).single { it.email == email }, null, plan)
    }

    /**
     * Passes when the block throws anything, whatever the type of the exception.
     */
    private inline fun assertFails(block: () -> Unit) {
        assertTrue(runCatching(block).isFailure)
    }

    companion object {
        const val USER = "anna@example.test"
        const val ADMIN = "admin@example.test"
        const val OTHER = "bert@example.test"
        const val CAROL = "carol@example.test"
        const val DORA = "dora@example.test"
        const val EVA = "eva@example.test"
        const val FRANZ = "franz@example.test"
        const val GRETA = "greta@example.test"
        const val HANS = "hans@example.test"
        const val FRITZ = "fritz@example.test"
        const val IDA = "ida@example.test"
        const val PASSWORD = "geheim-123"

        @JvmStatic
        @BeforeAll
        fun startStandIn() {
            // The API URL is read once per run, so the build sets it for every test (pom.xml).
            val port = java.net.URI(System.getProperty("morga.calendarOriginalApiUrl")).port
            MorgaCloudStandIn.main(arrayOf("$port", "--account", "$USER:$PASSWORD", "--account", "$OTHER:$PASSWORD", "--account", "$CAROL:$PASSWORD", "--account", "$DORA:$PASSWORD", "--account", "$EVA:$PASSWORD", "--account", "$FRANZ:$PASSWORD", "--account", "$GRETA:$PASSWORD", "--account", "$HANS:$PASSWORD", "--account", "$FRITZ:$PASSWORD", "--account", "$IDA:$PASSWORD", "--admin", "$ADMIN:$PASSWORD"))
        }
    }
}
