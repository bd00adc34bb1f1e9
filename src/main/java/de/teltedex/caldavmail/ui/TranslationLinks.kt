/*
 * Turns translation strings that contain markdown-style [label](target) links into Compose text
 * with clickable spans. translationTextParts splits the string into plain and linked parts. It
 * resolves "route:" targets against a fixed table into docs URLs that carry a language parameter,
 * and accepts any other target only if the whole of it matches the https pattern.
 * TranslationRichText builds an annotated string from those parts and opens a link's URL when it
 * is tapped.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

/**
 * Matches only the "[label](" opening, and the label may not contain brackets or line breaks; the
 * target is scanned by hand afterwards so that nested parentheses can be balanced.
 */
private val linkStart = Regex("\\[([^\\[\\]\\r\\n]+)]\\(")

/**
 * Accepts a whole-string https URL with a hostname or bracketed IPv6 host, an optional port and an
 * optional path, query or fragment without whitespace, backslashes or angle brackets.
 */
private val safeHttps = Regex(
    "https://(?:[A-Za-z0-9][A-Za-z0-9.-]*|\\[[0-9A-Fa-f:]+])(?::[0-9]{1,5})?(?:[/?#][^\\s\\\\<>]*)?",
    RegexOption.IGNORE_CASE
)

/**
 * Maps the name after "route:" to a docs page, optionally followed by a "#" fragment; an empty
 * page points at the site root.
 */
private val translationRoutes = mapOf(
    "home" to "",
    "login" to "#anmelden",
    "privacy" to "datenschutz.php",
    "imprint" to "impressum.php",
    "about-morga" to "ueber-morga.php",
    "about-me" to "ueber-mich.php",
    "calendar" to "kalender.php",
    "email" to "email.php",
    "contacts" to "adressen.php",
    "notes" to "notizen.php",
    "settings" to "einstellungen.php"
)

internal fun translationTextParts(text: String, language: String): List<TranslationTextPart> = buildList {
    // cursor is the start of text not yet emitted; next is the end of the last consumed link, so
    // matches inside it are ignored.
    var cursor = 0
    var next = 0
    for (match in linkStart.findAll(text)) {
        if (match.range.first < next || (match.range.first > 0 && text[match.range.first - 1] == '\\')) continue
        val targetStart = match.range.last + 1
        var cursorPosition = targetStart
        var depth = 1
        // Counts parentheses from depth 1, so a target like "a(b)" ends at the outer ")"; breaking
        // early leaves depth above zero and the match is dropped.
        while (cursorPosition < text.length && depth > 0) {
            val character = text[cursorPosition]
            // A '[' is only allowed right after the scheme, for a bracketed IPv6 host.
            if ((character == '[' || character.isISOControl() || character.isWhitespace()) &&
                !(character == '[' && cursorPosition == targetStart + "https://".length)
            ) break
            if (character == '(') depth++
            if (character == ')') depth--
            cursorPosition++
        }
        if (depth != 0) continue
        val end = cursorPosition
        next = end
        // Leaves out the closing parenthesis, since end is one past it.
        val raw = text.substring(targetStart, end - 1)
        val target = when {
            raw.startsWith("route:") -> translationRoutes[raw.removePrefix("route:")]?.let {
                val localeParameter = if (language == "en") "en" else "de"
                val docsPage = it.substringBefore('#')
                val fragment = it.substringAfter('#', "")
                "https://docs.example/$docsPage?lang=$localeParameter" +
                    if (fragment.isEmpty()) "" else "#$fragment"
            }
            raw.none(Char::isISOControl) && safeHttps.matches(raw) -> raw
            else -> null
        }
        // An unknown route or a rejected URL leaves the whole link as literal text in the next
        // plain part.
        if (target == null) continue
        // Escaped "\[" sequences in plain text become "[".
        if (cursor < match.range.first) add(TranslationTextPart(text.substring(cursor, match.range.first).replace("\\[", "[")))
        add(TranslationTextPart(match.groupValues[1], target))
        cursor = end
    }
    if (cursor < text.length) add(TranslationTextPart(text.substring(cursor).replace("\\[", "[")))
}

@Composable
fun TranslationRichText(
    value: String,
    language: String = LocalMorgaI18n.current.language.code,
    color: Color = Color.Unspecified,
    style: TextStyle = MaterialTheme.typography.bodyLarge
) {
    val linkColor = MaterialTheme.colorScheme.primary
    val uriHandler = LocalUriHandler.current
    // Rebuilt only when the text, language, link colour or URI handler changes.
    val annotatedText = remember(value, language, linkColor, uriHandler) {
        buildAnnotatedString {
            translationTextParts(value, language).forEach { part ->
                val start = length
                append(part.text)
                part.target?.let { target -> addLink(
                    LinkAnnotation.Url(
                        target,
                        TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                    ) { runCatching { uriHandler.openUri(target) } },
                    start,
                    length
                ) }
            }
        }
    }
    Text(annotatedText, color = color, style = style)
}
