/*
 * Rewrites a message's HTML so that each inline base64 "data:image/...;base64," URI is replaced by
 * a fixed image URL prefix followed by the SHA-256 hex key of the decoded bytes. The decoded bytes
 * go to the encrypted render store through WindowsStorageEnvironment.saveRenderImage. The scan
 * runs on Dispatchers.Default and builds its output lazily, so content with no successful
 * replacement is returned as the same object. readExactly is the helper that openRenderImage uses
 * to read an entry's MIME header, and platformSecureTextStorage wraps the DPAPI-keyed text store.
 */
package de.teltedex.caldavmail.domain

import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loops because a single read may return fewer bytes than asked for. It throws
 * IllegalStateException if the stream ends early, and a size of 0 returns an empty array without
 * reading.
 */
internal fun InputStream.readExactly(size: Int): ByteArray {
    val result = ByteArray(size)
    var offset = 0
    while (offset < size) {
        val count = read(result, offset, size - offset)
        check(count >= 0) { "Die verschlüsselte Render-Ressource ist unvollständig." }
        offset += count
    }
    return result
}

fun platformSecureTextStorage(): SecureTextStorage = WindowsSecureTextStorage(WindowsStorageEnvironment.store())

suspend fun migrateLegacyMessageResources(content: LoadedMessageContent): LoadedMessageContent = withContext(
    Dispatchers.Default,
) {
    val source = content.html
    if (!source.contains("data:image/", ignoreCase = true)) {
        return@withContext content
    }
    var searchFrom = 0
    var copiedUntil = 0
    // Stays null until the first image is saved, which is how an unchanged document is detected at
    // the end.
    var output: StringBuilder? = null

    while (searchFrom < source.length) {
        val dataStart = source.indexOf("data:image/", searchFrom, ignoreCase = true)
        if (dataStart < 0) break
        val mimeEnd = source.indexOf(";base64,", dataStart, ignoreCase = true)
        // The ";base64," marker must start 10 to 128 characters after the match. For
        // "data:image/png;base64,", mimeEnd is 14, so it passes. A missing marker gives -1 and is
        // skipped as well.
        if (mimeEnd > dataStart + 128 || mimeEnd < dataStart + 10) {
            searchFrom = dataStart + "data:image/".length
            continue
        }
        val payloadStart = mimeEnd + ";base64,".length
        var payloadEnd = payloadStart
        // CR and LF count as payload because the MIME decoder ignores them. The scan stops at the
        // first other character, such as a closing quote.
        while (payloadEnd < source.length && source[payloadEnd].isBase64ResourceCharacter()) payloadEnd++
        if (payloadEnd <= payloadStart) {
            searchFrom = payloadStart
            continue
        }
        // Undecodable base64 becomes null, and that URI is left in the output as it was.
        val bytes = runCatching {
            Base64.getMimeDecoder().decode(source.substring(payloadStart, payloadEnd))
        }.getOrNull()
        if (bytes != null && bytes.isNotEmpty()) {
            val mimeType = source.substring(dataStart + "data:".length, mimeEnd).lowercase()
            val key = sha256Hex(bytes)
            // If saving throws, copiedUntil does not move, so the original URI is later copied
            // through unchanged.
            runCatching { WindowsStorageEnvironment.saveRenderImage(key, mimeType, bytes) }
                .onSuccess {
                    val out = output ?: StringBuilder(source.length.coerceAtMost(2_000_000)).also {
                        output = it
                    }
                    // Copies the untouched text before the URI, then puts the prefix plus key in
                    // place of the whole "data:...;base64,payload" span.
                    out.append(source, copiedUntil, dataStart)
                    out.append("https://mail.invalid/_morga_image/").append(key)
                    copiedUntil = payloadEnd
                }
        }
        searchFrom = payloadEnd
    }

    val builder = output
    if (builder == null) {
        content
    } else {
        // Appends everything after the last replaced URI.
        builder.append(source, copiedUntil, source.length)
        content.copy(html = builder.toString())
    }
}

private fun Char.isBase64ResourceCharacter(): Boolean =
    isLetterOrDigit() || this == '+' || this == '/' || this == '=' || this == '\r' || this == '\n'

/**
 * The "and 0xff" keeps negative bytes as two hex digits, so 32 digest bytes always give 64
 * lowercase characters.
 */
private fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
    .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
