/*
 * Routes diagnostic log entries to a DiagnosticLogWriter over a "diagnostics" folder under the
 * application root. It builds a new writer for every call instead of keeping one in a field. The
 * object's initializer writes one environment line when the object is first used. The suspending
 * operations run on the IO dispatcher and return a DiagnosticStatus read back from the writer.
 * Reports go to a temp folder that is pruned on each run. They are shared through a PowerShell
 * mail draft on Windows, or else through a mailto link plus opening the report's folder.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.DiagnosticLogWriter
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DesktopDiagnosticService : DiagnosticService {
    /**
     * Runs once, when the object is first accessed, so the environment line comes before the first
     * caller's entry.
     */
    init {
        writer().log(
            "INFO",
            "environment",
            "app=${desktopAppVersion()} os=${System.getProperty("os.name")} ${System.getProperty("os.version")} arch=${System.getProperty("os.arch")} java=${System.getProperty("java.version")}",
            null,
            false,
        )
    }

    fun writer(): DiagnosticLogWriter =
        DiagnosticLogWriter(File(WindowsStorageEnvironment.applicationRoot(), "diagnostics"))

    override fun info(event: String, detail: String, extendedOnly: Boolean) {
        writer().log("INFO", event, detail, null, extendedOnly)
    }

    override fun warning(event: String, detail: String, extendedOnly: Boolean) {
        writer().log("WARN", event, detail, null, extendedOnly)
    }

    /**
     * Always passes false for extendedOnly; info and warning let the caller choose.
     */
    override fun error(event: String, error: Throwable, detail: String) {
        writer().log("ERROR", event, detail, error, false)
    }

    override suspend fun status(): DiagnosticStatus = withContext(Dispatchers.IO) {
        DesktopDiagnosticService.status(writer())
    }

    override suspend fun setExtendedEnabled(enabled: Boolean): DiagnosticStatus =
        withContext(Dispatchers.IO) {
            val logWriter = writer()
            // Enabling sets the deadline to now plus 24 hours, so now = 1,000 gives 86,401,000;
            // disabling stores 0.
            logWriter.setExtendedUntilEpochMillis(
                if (enabled) System.currentTimeMillis() + EXTENDED_DURATION_MILLIS else 0,
            )
            status(logWriter)
        }

    override suspend fun clear(): DiagnosticStatus = withContext(Dispatchers.IO) {
        writer().clear()
        // Status is read through a fresh writer after the clear, so it shows the emptied state.
        status(writer())
    }

    override suspend fun createReport(): DiagnosticReport = withContext(Dispatchers.IO) {
        val reportDirectory = File(System.getProperty("java.io.tmpdir"), "MOrga/diagnostics").apply {
            mkdirs()
        }
        // Deletes files older than one hour (3,600,000 ms). listFiles returns null if the folder
        // cannot be listed, and the safe calls then skip the pruning; failed deletes are ignored.
        reportDirectory.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 60 * 60 * 1000L }
            ?.forEach { it.delete() }
        val target = File(reportDirectory, "MOrga-Diagnose-${System.currentTimeMillis()}.txt")
        writer().createReport(
            target,
            listOf(
                "App: MOrga ${desktopAppVersion()}",
                "Plattform: ${System.getProperty("os.name")} ${System.getProperty("os.version")}",
                "Java: ${System.getProperty("java.version")}",
                "Architektur: ${System.getProperty("os.arch")}",
            ),
        )
        // The length is read after createReport returns, so it is the size of the written file.
        DiagnosticReport(target.absolutePath, target.length())
    }

    override suspend fun share(report: DiagnosticReport): DiagnosticShareResult =
        withContext(Dispatchers.IO) {
            val file = File(report.path)
            // Throws IllegalArgumentException with the German message if the path is not an
            // existing regular file.
            require(file.isFile) { "Der Diagnosebericht wurde nicht gefunden." }
            // The OS check ignores case. If this is not Windows, or the draft fails, control falls
            // through to the mailto path.
            if (System.getProperty("os.name").contains("Windows", ignoreCase = true) &&
                openOutlookDraft(file)
            ) {
                return@withContext DiagnosticShareResult(
                    started = true,
                    detail = "Ein Outlook-Entwurf mit angehängtem Diagnosebericht wurde geöffnet.",
                )
            }
            val subject = "MOrga Diagnosebericht"
            val body = "Bitte beschreiben Sie kurz, was unmittelbar vor dem Problem passiert ist. " +
                "Der Bericht liegt unter: ${file.absolutePath}"
            // The mailto link carries no attachment, so the body names the report path and the
            // folder is opened for attaching by hand.
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().mail(
                    URI(
                        "mailto:$SUPPORT_EMAIL?subject=${encode(subject)}&body=${encode(body)}",
                    ),
                )
                java.awt.Desktop.getDesktop().open(file.parentFile)
                DiagnosticShareResult(
                    started = true,
                    detail = "Das Mailprogramm und der Ordner des Diagnoseberichts wurden geöffnet. " +
                        "Bitte hängen Sie die Datei an, falls Ihr Mailprogramm dies nicht automatisch unterstützt.",
                )
            } else {
                DiagnosticShareResult(
                    started = false,
                    detail = "Der Bericht wurde unter ${file.absolutePath} erstellt, aber es ist kein Desktop-Mailprogramm verfügbar.",
                )
            }
        }

    /**
     * Runs a PowerShell script that builds a COM mail item with recipient, subject, body and
     * attachment, then displays it. The script exits 0, or 1 on any error it catches. Returns true
     * only for exit code 0, and false if starting or waiting on the process throws. waitFor blocks
     * until PowerShell ends.
     */
    fun openOutlookDraft(file: File): Boolean =
        try {
            val path = file.absolutePath.psQuote()
            val recipient = SUPPORT_EMAIL.psQuote()
            val subject = "MOrga Diagnosebericht".psQuote()
            val body = "Bitte beschreiben Sie kurz, was unmittelbar vor dem Problem passiert ist.".psQuote()
            val script = "try { \$outlook = New-Object -ComObject Outlook.Application; " +
                "\$mail = \$outlook.CreateItem(0); \$mail.To = $recipient; " +
                "\$mail.Subject = $subject; \$mail.Body = $body; " +
                "[void]\$mail.Attachments.Add($path); \$mail.Display(); exit 0 } catch { exit 1 }"
            ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-WindowStyle",
                "Hidden",
                "-Command",
                script,
            ).redirectErrorStream(true).start().waitFor() == 0
        } catch (e: Exception) {
            false
        }

    /**
     * Makes a PowerShell single-quoted literal by doubling inner quotes, e.g. it's becomes
     * 'it''s'.
     */
    private fun String.psQuote(): String = "'" + replace("'", "''") + "'"

    /**
     * URLEncoder turns spaces into "+", and this swaps them for %20, e.g. "MOrga Diagnosebericht"
     * becomes "MOrga%20Diagnosebericht". A literal plus is already encoded as %2B, so it is left
     * alone.
     */
    fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

    private fun status(writer: DiagnosticLogWriter): DiagnosticStatus =
        DiagnosticStatus(
            extendedEnabled = writer.isExtendedEnabled(),
            extendedUntilEpochMillis = writer.extendedUntilEpochMillis(),
            storedBytes = writer.totalBytes(),
        )
}
