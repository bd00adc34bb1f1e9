/*
 * Writes attachment bytes supplied by the caller's lambda into a new temporary directory on the IO
 * dispatcher, then hands the file to the desktop shell; launchable extensions are refused before
 * anything is written.
 */
package de.teltedex.caldavmail.domain

import java.awt.Desktop
import java.io.File
import java.io.OutputStream
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Extensions the desktop shell might execute instead of just displaying.
private val launchableExtensions = setOf(
    "appref-ms", "application", "bat", "cmd", "com", "cpl", "exe", "hta", "inf", "ins", "isp",
    "jar", "js", "jse", "lnk", "msc", "msi", "msp", "pif", "ps1", "reg", "scf", "scr", "url",
    "vb", "vbe", "vbs", "wsf", "wsh"
)

suspend fun openAttachmentFile(
    fileName: String,
    source: AttachmentFileSource,
    write: (OutputStream) -> Unit
) = withContext(Dispatchers.IO) {
    val safeName = attachmentFileName(fileName)
    // Compares the lowercased text after the last dot, so "a.EXE" is refused; a name without a dot
    // passes.
    require(safeName.substringAfterLast('.', "").lowercase() !in launchableExtensions) {
        "Ausführbare Anhänge und Verknüpfungen werden nicht direkt geöffnet."
    }
    val directory = Files.createTempDirectory("morga-${source.directory}-").toFile().apply {
        deleteOnExit()
    }
    // deleteOnExit runs in reverse registration order, so the file goes before its directory.
    val target = File(directory, safeName).apply { deleteOnExit() }
    try {
        target.outputStream().buffered().use(write)
        // Stops if the coroutine was cancelled during writing, so nothing is opened.
        ensureActive()
        Desktop.getDesktop().open(target)
    } catch (failure: Exception) {
        target.delete()
        directory.delete()
        throw failure
    }
}
