/*
 * Adds anchor links to bare web and email addresses in an HTML string. linkifyEmailText walks the
 * markup and copies tags, comments and the bodies of style, script, textarea, title and head
 * elements unchanged. It passes each text run that is outside an open anchor to
 * autoLinkEmailTextNode. That function decodes a fixed set of entities into plain text while
 * recording raw offsets, matches candidates with autoMailLink and trims each one with
 * emailTextLinkEnd. It then splices anchors into the raw text at the recorded offsets. Anchor
 * nesting depth is the only state carried from one text run to the next.
 */
package de.teltedex.caldavmail.ui

private val autoMailLink = Regex(
    "(?i)(?<![\\p{L}\\p{N}_.%+@-])(?:https?://[^\\s\\p{Z}\\p{C}<>\"'`]+|" +
        "www\\.[^\\s\\p{Z}\\p{C}<>\"'`]+|" +
        "[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}](?:[\\p{L}\\p{N}.-]*\\.)[\\p{L}]{2,63}(?![\\p{L}\\p{N}_@-]|\\.[\\p{L}\\p{N}_-]))",
)

private val abbreviatedMailWebHost = Regex(
    "(?i)^www\\.[\\p{L}\\p{N}-]+(?:\\.[\\p{L}\\p{N}-]+)+",
)

/**
 * Group 1 is an optional slash and group 2 is the name. "<!DOCTYPE" or "< 3" give no match, so
 * their tagName is null.
 */
private val emailHtmlTagName = Regex("^<\\s*(/?)\\s*([a-z][\\w:-]*)", RegexOption.IGNORE_CASE)

fun linkifyEmailText(html: String): String = buildString(html.length) {
    var index = 0
    var anchorDepth = 0
    while (index < html.length) {
        if (html[index] != '<') {
            val next = html.indexOf('<', index).takeIf { it >= 0 } ?: html.length
            val text = html.substring(index, next)
            append(if (anchorDepth > 0) text else text.autoLinkEmailTextNode())
            index = next
            continue
        }
        if (html.startsWith("<!--", index)) {
            val end = html.indexOf("-->", index + 4).let { position ->
                if (position < 0) html.length else position + 3
            }
            append(html, index, end)
            index = end
            continue
        }
        // Scans to the first '>' outside quotes, so title="a>b" does not end the tag early; with
        // no '>', the tag runs to the end of the input.
        var end = index + 1
        var quote: Char? = null
        while (end < html.length) {
            val current = html[end]
            end += 1
            if (quote != null) {
                if (current == quote) quote = null
                continue
            }
            when (current) {
                '"', '\'' -> quote = current
                '>' -> break
            }
        }
        val tag = html.substring(index, end)
        val match = emailHtmlTagName.find(tag)
        val tagName = match?.groupValues?.get(2)?.lowercase()
        val closing = match?.groupValues?.get(1) == "/"
        append(tag)
        index = end
        // Contents of these elements are copied up to their closing tag without linking.
        if (!closing && tagName in setOf("style", "script", "textarea", "title", "head")) {
            // tagName is one of the five fixed names here. If no closing tag is found, the rest of
            // the input is copied raw.
            val close = Regex("</\\s*$tagName\\s*>", RegexOption.IGNORE_CASE).find(html, index)
            val rawEnd = close?.let { it.range.last + 1 } ?: html.length
            append(html, index, rawEnd)
            index = rawEnd
            continue
        }
        if (tagName == "a") {
            // Clamping at zero stops a stray </a> from making a later <a> bring the depth back to
            // 0 while still inside an anchor.
            anchorDepth = if (closing) (anchorDepth - 1).coerceAtLeast(0) else anchorDepth + 1
        }
    }
}

private fun String.autoLinkEmailTextNode(): String {
    // Without these markers no alternative can match; '&' is included because an entity such as a
    // numeric reference can decode to '@'.
    if (!contains("://") &&
        !contains("www.", ignoreCase = true) &&
        !contains('@') &&
        !contains('&')
    ) return this

    // Maps each index of the entity-decoded text back to its offset in the raw text.
    val rawStarts = IntArray(length + 1)
    // Each entity is at least four raw chars and decodes to at most two, so decoded text is never
    // longer than the raw text and length + 1 slots suffice.
    val decoded = StringBuilder(length)
    var rawIndex = 0
    while (rawIndex < length) {
        val entity = if (this[rawIndex] == '&') emailTextEntity.matchAt(this, rawIndex) else null
        val replacement = entity?.value?.let(::emailLinkEntity)
        // Every char of a replacement maps to the entity's raw start, and the slot after it maps
        // past the entity. For "a&amp;b" that gives rawStarts [0, 1, 6, 7].
        rawStarts[decoded.length] = rawIndex
        if (replacement != null) {
            replacement.forEach { character ->
                rawStarts[decoded.length] = rawIndex
                decoded.append(character)
            }
            rawIndex += requireNotNull(entity).value.length
        } else {
            decoded.append(this[rawIndex])
            rawIndex += 1
        }
        rawStarts[decoded.length] = rawIndex
    }
    val plain = decoded.toString()
    return buildString(length) {
        var copiedTo = 0
        for (match in autoMailLink.findAll(plain)) {
            val plainStart = match.range.first
            val plainEnd = emailTextLinkEnd(plain, plainStart, match.range.last + 1)
            val value = plain.substring(plainStart, plainEnd)
            val httpScheme = value.startsWith("http://", ignoreCase = true) ||
                value.startsWith("https://", ignoreCase = true)
            val abbreviatedWeb = value.startsWith("www.", ignoreCase = true)
            val validHttp = httpScheme && value.substringAfter("://")
                .substringBefore('/').substringBefore('?').substringBefore('#')
                .isNotEmpty()
            val validAbbreviatedHost = abbreviatedWeb && abbreviatedMailWebHost.containsMatchIn(value)
            if (!validHttp && !validAbbreviatedHost &&
                !((!httpScheme && !abbreviatedWeb) && value.contains('@'))
            ) continue
            // Raw offsets keep the original entity spelling in both the link text and the href.
            val start = rawStarts[plainStart]
            val end = rawStarts[plainEnd]
            val text = this@autoLinkEmailTextNode.substring(start, end)
            val target = when {
                abbreviatedWeb -> "https://$text"
                httpScheme -> text
                else -> "mailto:$text"
            }.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
            append(this@autoLinkEmailTextNode, copiedTo, start)
            append("<a href=\"").append(target).append("\">").append(text).append("</a>")
            copiedTo = end
        }
        append(this@autoLinkEmailTextNode, copiedTo, length)
    }
}

/** Trims trailing punctuation and unbalanced closing brackets from a detected link. */
internal fun emailTextLinkEnd(text: String, start: Int, endExclusive: Int): Int {
    // For each bracket type, an opener decrements and a closer increments, so a positive count
    // means unmatched closers.
    val open = intArrayOf(0, 0, 0)
    for (index in start until endExclusive) {
        when (text[index]) {
            '(' -> open[0] -= 1
            ')' -> open[0] += 1
            '[' -> open[1] -= 1
            ']' -> open[1] += 1
            '{' -> open[2] -= 1
            '}' -> open[2] += 1
        }
    }
    var end = endExclusive
    // Trims from the right but never below start. For "x.org/a_(b))." the count is 1, so '.' and
    // one ')' go and the link ends at "a_(b)".
    while (end > start) {
        val character = text[end - 1]
        val pair = when (character) {
            ')' -> 0
            ']' -> 1
            '}' -> 2
            else -> -1
        }
        when {
            // Also trims the right double and single curly quotes and the right-pointing
            // guillemet.
            character in ".,;:!?\u201d\u2019\u00bb" -> end -= 1
            pair >= 0 && open[pair] > 0 -> {
                open[pair] -= 1
                end -= 1
            }
            else -> break
        }
    }
    return end
}

/**
 * Matching ignores case, so "&AMP;" and "&#X41;" are also recognised; an '&' outside this set
 * stays literal.
 */
private val emailTextEntity = Regex("&(?:#x[0-9a-f]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp|Tab|NewLine);", RegexOption.IGNORE_CASE)

private fun emailLinkEntity(entity: String): String? {
    val body = entity.substring(1, entity.length - 1)
    return when (body.lowercase()) {
        "amp" -> "&"
        "lt" -> "<"
        "gt" -> ">"
        "quot" -> "\""
        "apos" -> "'"
        "nbsp" -> "\u00A0"
        "tab" -> "\t"
        "newline" -> "\n"
        else -> {
            val codePoint = when {
                // A reference too large for Int gives null, so the whole reference stays literal.
                body.startsWith("#x", ignoreCase = true) -> body.substring(2).toIntOrNull(16)
                else -> body.removePrefix("#").toIntOrNull()
            } ?: return null
            // Rejects zero, values above the Unicode range, and surrogate code points.
            if (codePoint !in 1..0x10FFFF || codePoint in 0xD800..0xDFFF) return null
            // Code points above 0xFFFF become a surrogate pair; 0x1F600 gives 0xD83D and 0xDE00.
            if (codePoint <= 0xFFFF) codePoint.toChar().toString()
            else charArrayOf(
                (0xD800 + ((codePoint - 0x10000) shr 10)).toChar(),
                (0xDC00 + ((codePoint - 0x10000) and 0x3FF)).toChar(),
            ).concatToString()
        }
    }
}
