/*
 * Drives the diagnostic service from defaultDiagnosticService through its whole cycle. Entries are
 * logged, a report file is written from them and that file is handed to share. A second test
 * checks that extended-only entries are stored only while extended logging is on. The log lives
 * under the data folder rather than in the service object, so entries from one test are still
 * there in the next one unless that test clears them first.
 */
package de.teltedex.caldavmail.domain

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The log under the data folder (APPDATA, set for the tests), the report and its sending. */
class DiagnosticsTest {
    private val service = defaultDiagnosticService()

    @Test
    fun loggedEntriesGoIntoTheReportAndTheReportGoesOut() = runBlocking {
        // Clearing first keeps entries from earlier tests out of the report, so the text checks
        // only see this test's error.
        service.clear()
        service.error("settings.test_failure", IllegalStateException("kaputt"))
        val report = service.createReport()
        val text = File(report.path).readText()
        assertTrue("settings.test_failure" in text && "kaputt" in text, text)
        // The report opens with the app's name line before any logged entry.
        assertTrue(text.startsWith("App: MOrga"), text)
        // Without a desktop mail program (headless tests) the report stays where it was written.
        val shared = service.share(report)
        // With no mail program to start, share reports started = false and puts the report's path
        // into detail so the user can still find the file.
        assertFalse(shared.started)
        assertTrue(report.path in shared.detail, shared.detail)
    }

    @Test
    fun extendedEntriesOnlyWhileExtendedLoggingIsOnAndClearingEmptiesTheLog() = runBlocking {
        service.setExtendedEnabled(false)
        // The size right after clearing is the baseline, which need not be zero; every later
        // comparison is against this value, not against 0.
        val empty = service.clear().storedBytes
        service.info("settings.hidden", extendedOnly = true)
        // An extendedOnly entry logged while extended logging is off leaves the stored size
        // unchanged.
        assertEquals(empty, service.status().storedBytes)
        val on = service.setExtendedEnabled(true)
        assertTrue(on.extendedEnabled && on.extendedUntilEpochMillis > System.currentTimeMillis())
        service.info("settings.shown", extendedOnly = true)
        assertTrue(service.status().storedBytes > on.storedBytes)
        // Clearing brings the size back to the value reported at switch-on, so the shown entry is
        // dropped and nothing else changes.
        assertEquals(on.storedBytes, service.clear().storedBytes)
        assertFalse(service.setExtendedEnabled(false).extendedEnabled)
    }

    @Test
    fun shareRefusesAMissingReport() {
        // runCatching wraps runBlocking so the exception from share is captured; it must be
        // IllegalArgumentException specifically, not an I/O error.
        val failure = runCatching { runBlocking { service.share(DiagnosticReport("/nonexistent/report.txt", 0)) } }
        assertTrue(failure.exceptionOrNull() is IllegalArgumentException)
    }
}
