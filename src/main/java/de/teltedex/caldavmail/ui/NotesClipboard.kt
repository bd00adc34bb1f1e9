/*
 * Builds clipboard content for a note page: plain text with list and heading numbering, plus HTML
 * that is either built from checklist lines or fetched from the rich editor through a script whose
 * JSON result is unwrapped. copyNotesPageContent picks the checklist or rich path and passes the
 * title, text, HTML and a completeness flag to the writer. notesCutRestriction decides whether a
 * page can be cut without loss, and translationKey maps each reason to a message key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesRichText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

fun notesClipboardScript(imageLabel: String): String =
    "window.morgaRich?.clipboardHtml(${jsString(imageLabel)}) ?? null"

/**
 * Only a JSON string yields HTML; null input, unparsable text, numbers and JSON null all give
 * null.
 */
fun notesClipboardHtmlResult(result: String?): String? {
    val primitive = result?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonPrimitive
    return primitive?.takeIf { it.isString }?.content
}

/**
 * "&" is replaced first so the entities added for "<" and ">" are not escaped again; "a<b" becomes
 * "<li>a&lt;b</li>".
 */
fun checklistClipboardHtml(lines: List<String>): String =
    lines.joinToString(prefix = "<ul>", postfix = "</ul>", separator = "") { line ->
        val escaped = line
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        "<li>$escaped</li>"
    }

/**
 * Counters live across elements, so numbering continues down the page; ordered, ordered, then
 * ordered at indent 1 gives "1. ", "2. ", "\t2.1. ".
 */
fun richNotesClipboardText(elements: List<NoteElement>, text: (NoteElement) -> String): String {
    val orderedCounters = IntArray(9)
    val headingCounters = IntArray(6)
    return elements.joinToString("\n") { element ->
        val attributes = runCatching {
            // Only the last operation's attributes count; empty rich text or a parse failure
            // leaves attributes null, so the line gets no prefix.
            if (element.richText.isEmpty()) null else
                NotesRichText.operations(element.richText).last()
                    .jsonObject["attributes"]?.jsonObject
        }.getOrNull()
        val indent = ((attributes?.get("indent") as? JsonPrimitive)?.intOrNull ?: 0)
            .coerceIn(0, orderedCounters.lastIndex)
        val listType = (attributes?.get("list") as? JsonPrimitive)?.content
        val prefix = when (listType) {
            "bullet" -> {
                // Resets counters at this depth and deeper, so a later ordered item here restarts
                // at 1.
                orderedCounters.fill(0, indent)
                "• "
            }
            "ordered" -> {
                orderedCounters.fill(0, indent + 1)
                orderedCounters[indent] += 1
                // Zero counters are skipped, so an ordered item at indent 1 with no numbered
                // parent prints "1. ".
                orderedCounters.take(indent + 1).filter { it > 0 }.joinToString(".") + ". "
            }
            else -> {
                // Any non-list line ends ordered numbering, while heading counters keep counting.
                orderedCounters.fill(0)
                val header = (attributes?.get("header") as? JsonPrimitive)?.intOrNull
                if (header == null || header !in 1..headingCounters.size) "" else {
                    headingCounters[header - 1] += 1
                    // Deeper heading levels restart; headings 1, 2, 2 give "1. ", "1.1 ", "1.2 ".
                    headingCounters.fill(0, header)
                    "${headingCounters.take(header).joinToString(".")}${if (header == 1) ". " else " "}"
                }
            }
        }
        "\t".repeat(indent) + prefix + text(element)
    }
}

fun noteElementPreview(item: NoteElement, checklist: Boolean, imageLabel: String): String {
    val box = if (checklist) if (item.checked) "☑ " else "☐ " else ""
    val image = if (item.hasClipboardImage()) " [$imageLabel]" else ""
    return "$box${item.text}$image"
}

private fun NoteElement.hasClipboardImage(): Boolean =
    "\"image\"" in richText

fun NotesCutRestriction.translationKey(): String =
    when (this) {
        NotesCutRestriction.PARAGRAPH_ASSOCIATIONS -> "notes.cut_paragraph_associations"
        NotesCutRestriction.INCOMPLETE_EXPORT -> "notes.cut_incomplete_export"
    }

fun notesCutRestriction(page: NoteDocument): NotesCutRestriction? =
    when {
        // An element carries more than text, checked state and rich text if it differs from a blank one
        page.elements.any { it.copy(text = "", checked = false, richText = "") != NoteElement(it.id) } ->
            NotesCutRestriction.PARAGRAPH_ASSOCIATIONS
        // Reached only when no element has extra fields, so PARAGRAPH_ASSOCIATIONS wins when both
        // apply.
        page.elements.any { it.hasClipboardImage() || (page.checklist && it.richText.isNotEmpty()) } ->
            NotesCutRestriction.INCOMPLETE_EXPORT
        else -> null
    }

suspend fun NotesClipboardSource.tryExportHtml(imageLabel: String): String? =
    try {
        // Gives null after 2000 ms or when exportHtml is absent.
        withTimeoutOrNull(2_000) { exportHtml?.invoke(imageLabel) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        null
    }

suspend fun copyNotesPageContent(
    page: NoteDocument,
    imageLabel: String,
    exportHtml: suspend () -> String?,
    requireComplete: Boolean = false,
    write: suspend (String, String, String?, Boolean) -> Unit = ::copyNotesToClipboard,
) {
    val text: String
    val html: String?
    if (page.checklist) {
        val lines = page.elements.map { noteElementPreview(it, true, imageLabel) }
        text = lines.joinToString("\n")
        // Reuses the preview lines, so box glyphs and image labels appear in both text and HTML.
        html = checklistClipboardHtml(lines)
    } else {
        text = richNotesClipboardText(page.elements) { noteElementPreview(it, false, imageLabel) }
        html = exportHtml()
    }
    val mustExportHtml = requireComplete && page.elements.any { it.richText.isNotEmpty() }
    // Throws IllegalStateException before writing if completeness is required, some element has
    // rich text and no HTML was obtained.
    check(!mustExportHtml || html != null)
    write(page.title, text, html, mustExportHtml)
}
