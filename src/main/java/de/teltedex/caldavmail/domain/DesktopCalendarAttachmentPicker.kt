/*
 * Lets the user choose a file in a Swing chooser limited to the allowed MIME types and returns it
 * as a Base64 attachment, working on the IO dispatcher. It returns null when the dialog is
 * cancelled and throws when the file exceeds maxBytes.
 */
package de.teltedex.caldavmail.domain

import java.nio.file.Files
import java.util.Base64

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DesktopCalendarAttachmentPicker : CalendarAttachmentPicker {
    override suspend fun pick(maxBytes: Int, mimeTypes: List<String>): CalendarEventAttachment? = withContext(Dispatchers.IO) {
        val fileChooser = JFileChooser()
        // File extensions derived from the MIME subtypes; "jpeg" also accepts ".jpg".
        val extensions = mimeTypes
            .map { it.substringAfter('/') }
            .flatMap { extension -> if (extension == "jpeg") listOf("jpg", "jpeg") else listOf(extension) }
        // With no MIME types given, the default accept-all filter stays, so any file can be
        // chosen.
        if (extensions.isNotEmpty()) {
            fileChooser.isAcceptAllFileFilterUsed = false
            fileChooser.fileFilter = FileNameExtensionFilter(
                extensions.joinToString(", ") { it.uppercase() },
                *extensions.toTypedArray()
            )
        }
        if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext null
        val selected = fileChooser.selectedFile ?: return@withContext null
        // The size is checked before reading, so oversized files are never loaded; the message
        // rounds down, e.g. maxBytes 5242880 shows 5 MB, and a limit below 1 MB shows 0 MB.
        if (selected.length() > maxBytes) {
            throw IllegalArgumentException("Der Anhang ist größer als ${maxBytes / 1024 / 1024} MB.")
        }
        val bytes = selected.readBytes()
        CalendarEventAttachment(
            fileName = selected.name,
            mimeType = Files.probeContentType(selected.toPath()) ?: "application/octet-stream",
            size = bytes.size,
            base64Data = Base64.getEncoder().encodeToString(bytes)
        )
    }
}
