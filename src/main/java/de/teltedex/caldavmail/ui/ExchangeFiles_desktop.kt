/*
 * Supports exchange files on the desktop. It writes export documents through a temporary file with
 * optional read-back verification. It hands a calendar event to a bundled Windows helper process,
 * which gets temporary copies of itself and the document. It also shows a Swing open or save
 * dialog from a suspending function.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.attachmentFileName
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Writes into a temporary file next to the target first, then moves it into place.
internal fun writeDesktopExchangeDocument(target: Path, bytes: ByteArray, verify: Boolean) {
    val destination = target.toAbsolutePath()
    // The temporary file lives in the destination's own directory, so the move stays within one
    // file system.
    val temporary = Files.createTempFile(destination.parent, ".morga-export-", ".tmp")
    try {
        Files.write(temporary, bytes)
        // The move is made without replace options, so an existing target makes it throw; the
        // finally block then removes the temporary file.
        Files.move(temporary, destination)
        if (verify) verifyExchangeBackup(bytes, Files.readAllBytes(destination))
    } finally {
        // This does nothing after a successful move and removes the leftover file after any
        // failure.
        Files.deleteIfExists(temporary)
    }
}

@Composable
fun rememberExchangeFiles(): ExchangeFiles = DesktopExchangeFiles

@Composable
fun rememberCalendarEventShare(): (suspend (suggestedName: String, bytes: ByteArray) -> Unit)? {
    // A missing helper resource yields null, so callers get no share action at all.
    val helper = remember { DesktopExchangeFiles::class.java.getResource("/windows/calendar-share.exe") } ?: return null
    val failure = tr("calendar.share_event_failed")
    // The share lambda is rebuilt only when the helper URL or the translated failure text changes.
    return remember(helper, failure) {
        val share: suspend (String, ByteArray) -> Unit = { name, bytes -> withContext(Dispatchers.IO) {
            val directory = Files.createTempDirectory("morga-calendar-share-")
            val executable = directory.resolve("calendar-share.exe")
            val document = directory.resolve(attachmentFileName(name))
            val temporaryFiles = listOf(document, executable, directory)
            var complete = false
            var process: Process? = null
            try {
                // Registering in reverse makes exit-time deletion run document, executable, then
                // directory, so the directory is empty when its turn comes.
                temporaryFiles.asReversed().forEach { it.toFile().deleteOnExit() }
                helper.openStream().use { Files.copy(it, executable) }
                Files.write(document, bytes)
                val hosted = ProcessBuilder(executable.toString(), document.toString(), failure)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                process = hosted
                // When the helper exits, files are deleted in list order, which empties the
                // directory before removing it.
                hosted.onExit().thenRun { temporaryFiles.forEach { file -> runCatching { Files.deleteIfExists(file) } } }
                // The helper reports READY on its first output line once it has taken over the document.
                val reader = CompletableFuture.supplyAsync {
                    hosted.inputReader().use { it.readLine() == "READY" }
                }
                // A timeout after 20 seconds yields null, and any line other than READY yields
                // false; both count as failure.
                val ready = withTimeoutOrNull(20_000) { reader.await() } == true
                if (!ready) error(failure)
                complete = true
            } finally {
                // This kills the helper on a missing READY, an exception or cancellation.
                if (!complete) process?.destroyForcibly()
                // If no process started, no exit hook exists, so cleanup happens here.
                if (process == null) {
                    temporaryFiles.forEach { runCatching { Files.deleteIfExists(it) } }
                }
            }
        } }
        share
    }
}

suspend fun chooseDesktopExchangeFile(extension: String, saveName: String? = null): File? =
    suspendCancellableCoroutine { continuation ->
        SwingUtilities.invokeLater {
            // Skips the dialog if the caller was cancelled before the event-dispatch thread got to
            // it.
            if (!continuation.isActive) return@invokeLater
            val selection = runCatching {
                val chooser = JFileChooser().apply {
                    fileFilter = FileNameExtensionFilter(extension.uppercase(), extension)
                }
                // The dialog owner is the focused window, else the first showing frame, else null.
                val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                    ?: Frame.getFrames().firstOrNull { it.isShowing }
                val approved = if (saveName == null) {
                    chooser.showOpenDialog(owner)
                } else {
                    chooser.selectedFile = File(saveName)
                    chooser.showSaveDialog(owner)
                }
                if (approved == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
            }
            // Exceptions from the dialog resume the caller as a failure instead of being lost on
            // the UI thread.
            continuation.resumeWith(selection)
        }
    }
