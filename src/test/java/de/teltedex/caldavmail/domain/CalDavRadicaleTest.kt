/*
 * Runs the CalDAV reader against a real Radicale process started by the test. The test writes a
 * certificate, a key, a plain-text users file and a config into a temporary directory, trusts the
 * certificate through JVM properties, waits for the port and creates a calendar with MKCALENDAR.
 * One account and the discovered /work/ calendar then serve a chain of steps in which later checks
 * depend on earlier ones: create, save with a moved time, load, publication and principal reads,
 * file import with duplicate detection, delete, editing and deleting single series occurrences,
 * importing an export and replacing it by a newer version. The process is destroyed after the
 * test, and assumeTrue skips the test when no executable radicale binary exists.
 */
package de.teltedex.caldavmail.domain

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * The calendar grid, events and .ics files against a Radicale of the test's own (https on 127.0.0.1): discover the
 * calendar, create, move, edit and delete an event, import a calendar file and replace it by a newer
 * version. Skipped without radicale.
 */
class CalDavRadicaleTest {
    /**
     * Held so that stop can destroy the server process; stays null when the test is skipped before
     * starting it.
     */
    private var radicale: Process? = null

    @AfterTest
    fun stop() {
        radicale?.destroy()
    }

    @Test
    fun eventsAreCreatedMovedEditedImportedAndDeletedOnTheServer() = runBlocking<Unit> {
        // The first of the two install paths that is executable, or null if neither is.
        val binary = listOf("/usr/bin/radicale", "/usr/local/bin/radicale").map(::File).firstOrNull { it.canExecute() }
        assumeTrue(binary != null, "radicale is not installed")
        val dir = Files.createTempDirectory("radicale").toFile()
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        File(dir, "cert.pem").writeText(certificate.certificatePem())
        File(dir, "key.pem").writeText(certificate.privateKeyPkcs8Pem())
        File(dir, "users").writeText("user:pass\n")
        // Binding port 0 lets the OS pick a free port, which is released at once so Radicale can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Radicale listens with TLS on that port, checks logins against the plain users file,
        // stores collections under the temp directory, and owner_only lets user reach only its own
        // /user/ tree.
        File(dir, "config").writeText(
            "[server]\nhosts = 127.0.0.1:$port\nssl = True\ncertificate = $dir/cert.pem\nkey = $dir/key.pem\n" +
                "[auth]\ntype = htpasswd\nhtpasswd_filename = $dir/users\nhtpasswd_encryption = plain\n" +
                "[storage]\nfilesystem_folder = $dir/collections\n[rights]\ntype = owner_only\n",
        )
        val trust = File(dir, "trust.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("radicale", certificate.certificate)
            trust.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // As in the other HTTPS tests, the JVM's default trust store is pointed at the self-issued
        // certificate so clients here accept Radicale.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Standard output and errors both go to a log file in the temp directory.
        radicale = ProcessBuilder(binary!!.path, "--config", "$dir/config").redirectErrorStream(true)
            .redirectOutput(File(dir, "log")).start()
        // Waits for startup: each failed connect sleeps 100 ms, so at most about ten seconds pass;
        // once connects succeed, the remaining rounds run without sleeping.
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
        val base = "https://localhost:$port/user/"
        // MKCALENDAR with an empty body creates the work calendar under the user's home, with
        // basic auth from the users file.
        val made = OkHttpClient().newCall(
            Request.Builder().url("${base}work/").header("Authorization", Credentials.basic("user", "pass"))
                .method("MKCALENDAR", "".toRequestBody()).build(),
        ).execute().use { it.code }
        // 201 Created shows the collection was newly made.
        assertEquals(201, made)

        // The mail fields stay blank; the account carries the base URL and the user and password
        // of the users file.
        val account = AccountDraft("", "", "", "", 993, "", 465, base, "user", "pass", accountId = "calendar-test")
        // Discovery must return exactly one collection whose URL ends in /work/.
        val calendar = defaultCalendarDiscovery().discover(account).single { it.url.endsWith("/work/") }
        val reader = defaultCalendarEventReader()
        // 1_789_200_000_000 is 12 September 2026 08:00 UTC; the created event lasts one hour.
        val start = 1_789_200_000_000L
        val created = reader.create(account, calendar, "Planung", "Raum 1", start, start + 3_600_000L)
        // The save retitles the event and shifts it two hours, to 10:00 to 11:00; the result is
        // kept for the delete further down.
        val moved = reader.save(account, calendar, created.copy(title = "Planung neu", startEpochMillis = start + 7_200_000L, endEpochMillis = start + 10_800_000L))
        // The two-day window around start must hold exactly one event, the saved one, so create
        // and save left no second copy.
        val loaded = reader.load(account, calendar, start - 86_400_000L, start + 86_400_000L).single()
        assertEquals("Planung neu" to start + 7_200_000L, loaded.title to loaded.startEpochMillis)
        // A publication reads the calendar's events under its selection id; the principal is asked at the calendar itself.
        assertEquals(listOf(calendarSelectionId(accountKey(account), calendar.url) to "Planung neu"),
            reader.loadForPublication(account, calendar, start - 86_400_000L, start + 86_400_000L).map { it.calendarId to it.title })
        // Asked at the calendar URL itself, the principal lookup reports that URL as a calendar
        // collection.
        assertEquals(true, reader.loadPrincipalIdentity(account, calendar).collectionIsCalendar)
        // Before any import the calendar holds a single resource, the saved event.
        assertEquals(1, reader.loadResourceInventory(account, calendar).size)

        // A standalone event on 12 September at 12:00 UTC, inside the same two-day window.
        val file = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:mail-1\r\n" +
            "DTSTAMP:20260101T000000Z\r\nDTSTART:20260912T120000Z\r\nDTEND:20260912T130000Z\r\nSUMMARY:Aus der Mail\r\n" +
            "END:VEVENT\r\nEND:VCALENDAR\r\n"
        assertTrue(reader.importCalendarFile(account, calendar, file, "mail-1").imported)
        // Importing the same file again under the same key is refused as existing and reports a
        // non-blank stored version.
        val again = reader.importCalendarFile(account, calendar, file, "mail-1")
        assertFalse(again.imported)
        assertTrue(again.existingVersion.isNotBlank())

        reader.delete(account, calendar, moved)
        val left = reader.load(account, calendar, start - 86_400_000L, start + 86_400_000L)
        // After the moved event is deleted, only the imported one remains in the window.
        assertEquals(listOf("Aus der Mail"), left.map { it.title })

        // A series: one occurrence moved in the grid, another deleted; the rest stays.
        val series = file.replace("mail-1", "series-1").replace("DTEND:20260912T130000Z", "DTEND:20260912T130000Z\r\nRRULE:FREQ=DAILY;COUNT=3")
        assertTrue(reader.importCalendarFile(account, calendar, series, "series-1").imported)
        // Reloads on every call, so each use sees the server after the previous change;
        // 1_789_000_000_000 to 1_789_500_000_000 covers all three days, and calendarBaseUid groups
        // the occurrences under series-1.
        suspend fun occurrences() = reader.load(account, calendar, 1_789_000_000_000L, 1_789_500_000_000L).filter { calendarBaseUid(it) == "series-1" }.sortedBy { it.startEpochMillis }
        // The second occurrence, 13 September 12:00 (1_789_300_800_000), moves one hour later, to
        // 1_789_304_400_000.
        reader.editGridOccurrence(account, occurrences()[1], occurrences()[1].let { it.copy(startEpochMillis = it.startEpochMillis + 3_600_000L, endEpochMillis = it.endEpochMillis + 3_600_000L) })
        // After the edit, index 2 is still 14 September; deleting it leaves two occurrences.
        reader.deleteOccurrence(account, calendar, occurrences()[2])
        // 1_789_214_400_000 is the untouched first occurrence, start plus four hours; the second
        // sits one hour after its rule time.
        assertEquals(listOf(1_789_214_400_000L, 1_789_304_400_000L), occurrences().map { it.startEpochMillis })

        // The program's own export of two events goes into the CalDAV calendar as the settings import it.
        val export = writeCalendarFile(listOf("export-1", "export-2").map { uid -> loaded.copy(uid = uid, title = uid, resourceId = "", etag = "") })
        assertEquals(2, de.teltedex.caldavmail.ui.importCalDavCalendarFile(account, calendar, export, "").imported)
        // The window also holds the mail import and the series' first occurrence, so only titles
        // starting with export are compared.
        assertEquals(setOf("export-1", "export-2"), reader.load(account, calendar, start, start + 86_400_000L).map { it.title }.filter { it.startsWith("export") }.toSet())
        // A newer version of an imported event is offered for replacement instead of counting as duplicate, and replaces it.
        val newer = writeCalendarFile(listOf(loaded.copy(uid = "export-1", title = "export-1 neu", sequence = loaded.sequence + 1, resourceId = "", etag = "")))
        val offered = mutableListOf<de.teltedex.caldavmail.ui.CalendarFileReplacement>()
        // The trailing block collects every replacement the import offers.
        val counted = de.teltedex.caldavmail.ui.importCalDavCalendarFile(account, calendar, newer, "") { offered += it }
        // The newer version counts neither as imported nor as a duplicate.
        assertEquals(0 to 0, counted.imported to counted.duplicates)
        // The last block throws, so the test passes only if the replacement is carried out on the
        // CalDAV calendar given as account to calendar.
        de.teltedex.caldavmail.ui.replaceImportedCalendarFile(offered.single(), account to calendar, defaultCalendarEventStore()) { error("CalDAV only") }
        // export-1 now appears once, under its new title.
        assertEquals(listOf("export-1 neu"), reader.load(account, calendar, start, start + 86_400_000L).map { it.title }.filter { it.startsWith("export-1") })
    }
}
