/*
 * Decides how mail attachments are typed, named and opened, and runs their downloads so that
 * cancellation closes the connection. Declared MIME types are normalized first, and generic or
 * malformed ones become empty so the callers fall back on the file extension. That shared
 * normalization drives calendar and contact detection, the opening type, the attached-message
 * check and the calendar reparse check. mailOpeningFileName adds an extension taken from the
 * opening type when a name has none. attachmentFileName strips path parts and reserved characters
 * from raw names and bounds their length.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Runs [download] so that cancelling the caller closes [connection]
 * instead of waiting for a blocking read to return first.
 */
suspend fun <T, R> withAttachmentDownloadCancellation(
    connection: T,
    close: (T) -> Unit,
    download: suspend (T) -> R
): R = coroutineScope {
    // UNDISPATCHED starts the watcher at once, so it is already suspended before download begins.
    // Cancelling the scope resumes it, and its finally block closes the connection while a
    // blocking read may still be running.
    val closeOnCancel = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            close(connection)
        }
    }
    try {
        download(connection)
    } catch (error: Exception) {
        // If the error came from closing the connection during cancellation, this throws
        // CancellationException in its place. Otherwise the original error is rethrown.
        coroutineContext.ensureActive()
        throw error
    } finally {
        // Cancelling the watcher also runs its finally block, so close is called on every exit
        // path, including success.
        closeOnCancel.cancel()
    }
}

/**
 * Matching is lowercase only because input is lowercased first. For example, "Text/Calendar;
 * charset=UTF-8" becomes "text/calendar".
 */
private val attachmentMimeTypePattern = Regex("[a-z0-9!#$%&'+.^_`|~-]+/[a-z0-9!#$%&'+.^_`|~-]+")

private val genericAttachmentMimeTypes = setOf(
    "application/octet-stream",
    "binary/octet-stream",
    "application/unknown",
    "application/x-unknown-content-type"
)

private fun declaredAttachmentMimeType(mimeType: String): String {
    val declared = mimeType
        .substringBefore(';')
        .trim()
        .lowercase(Locale.ROOT)
    // Trust real message types, but replace placeholders/invalid tokens with an
    // empty string before each opener chooses its fallback.
    return if (declared in genericAttachmentMimeTypes || !declared.matches(attachmentMimeTypePattern)) {
        ""
    } else {
        declared
    }
}

/**
 * Known aliases map to one canonical type. The extension decides only when the declared type is
 * empty: "application/octet-stream" with "invite.ICS" gives "text/calendar", but "application/pdf"
 * with "x.ics" gives null.
 */
fun calendarContactFileMimeType(mimeType: String, fileName: String = ""): String? =
    when (declaredAttachmentMimeType(mimeType)) {
        "text/vcard",
        "text/x-vcard",
        "application/vcard",
        "application/x-vcard" -> "text/vcard"

        "text/calendar",
        "application/ics",
        "application/icalendar" -> "text/calendar"

        "" -> when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "ics" -> "text/calendar"
            "vcf" -> "text/vcard"
            else -> null
        }

        else -> null
    }

/**
 * Checks in order: the calendar or contact mapping, then any valid declared type, then an .eml
 * name as "message/rfc822". Returns null when none of these applies.
 */
fun attachmentOpeningMimeType(mimeType: String, fileName: String): String? =
    calendarContactFileMimeType(mimeType, fileName)
        ?: declaredAttachmentMimeType(mimeType).takeIf { it.isNotEmpty() }
        ?: "message/rfc822".takeIf { fileName.substringAfterLast('.', "").equals("eml", ignoreCase = true) }

/**
 * Messages parsed before calendar parsing version 1 without an invitation
 * are parsed again when they carry a calendar attachment.
 */
fun LoadedMessageContent.needsCalendarReparse(): Boolean =
    calendarParsingVersion < 1 && invitation == null &&
        attachments.any { attachment ->
            declaredAttachmentMimeType(attachment.mimeType) == "text/calendar" ||
                attachment.fileName.endsWith(".ics", ignoreCase = true)
        }

fun AttachmentSummary.isAttachedMessage(): Boolean =
    attachmentOpeningMimeType(mimeType, fileName) == "message/rfc822"

fun AttachmentSummary.mailOpeningFileName(): String {
    // The path prefix is stripped only for the dot check. If a dot is found, the unchanged
    // fileName is returned.
    val originalName = fileName.substringAfterLast('/').substringAfterLast('\\').trim(' ', '.')
    if ('.' in originalName) return fileName
    // Unmapped types keep the name as is. For example, a blank name with "image/png" becomes
    // "attachment.png".
    val extension = when (attachmentOpeningMimeType(mimeType, fileName) ?: return fileName) {
        "message/rfc822" -> "eml"
        "text/vcard" -> "vcf"
        "text/calendar" -> "ics"
        "application/pdf" -> "pdf"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/tiff" -> "tiff"
        "text/csv" -> "csv"
        "text/plain" -> "txt"
        "application/zip" -> "zip"
        else -> return fileName
    }
    val fallbackName = if (extension == "eml") "Nachricht" else "attachment"
    return "${originalName.ifBlank { fallbackName }}.$extension"
}

fun attachmentFileName(rawName: String): String {
    val safeName = rawName
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[\\p{Cc}<>:\"|?*]"), "_")
        .trim(' ', '.')
        .ifBlank { "attachment" }
    // Only a last dotted part of 1 to 16 characters counts as the extension. A longer tail stays
    // in the base name and can be cut.
    val extension = safeName.substringAfterLast('.', "").takeIf { it.length in 1..16 }
    val suffix = extension?.let { ".$it" }.orEmpty()
    var baseName = safeName
        .removeSuffix(suffix)
        .take(120 - suffix.length)
    // Shorten until the UTF-8 name fits in 254 bytes without ending on a split surrogate pair.
    while ((baseName + suffix).encodeToByteArray().size > 254 || baseName.lastOrNull()?.isHighSurrogate() == true) {
        baseName = baseName.dropLast(1)
    }
    baseName = baseName
        .trimEnd(' ', '.')
        .ifBlank { "attachment" }
    return buildString {
        // Reserved device names are checked before the first dot and get a leading underscore, so
        // "nul.txt" becomes "_nul.txt".
        if (baseName.substringBefore('.').uppercase(Locale.ROOT) in setOf("CON", "PRN", "AUX", "NUL") ||
            baseName.substringBefore('.').matches(Regex("(?i)(COM|LPT)[1-9¹²³]"))
        ) append('_')
        append(baseName)
        append(suffix)
    }
}
