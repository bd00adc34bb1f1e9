/*
 * Builds a German prompt that asks for one UI text in several target languages, and checks the
 * JSON reply. The prompt includes an example object keyed by each target code.
 * parseAdminTranslationResult accepts a reply only if it is a JSON object whose keys match the
 * target codes exactly, and every value is a valid string that keeps the source's placeholders.
 * Any failure returns null, never a partial map.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguagePack
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Matches brace placeholders made only of ASCII letters, digits and underscore, so "{count}"
 * matches but "{ count }" does not.
 */
private val translationPlaceholder = Regex("""\{[A-Za-z0-9_]+\}""")

internal fun adminTranslationExample(targets: List<MorgaLanguagePack>): String = JsonObject(
    targets.associate { language -> language.code to JsonPrimitive("…") }
).toString()

internal fun adminTranslationPrompt(
    key: String,
    german: String,
    targets: List<MorgaLanguagePack>
): String =
    """
    Übersetze den folgenden deutschen UI-Text für MOrga in diese Sprachen: ${targets.joinToString { "${it.label} (${it.code})" }}.
    Bewahre alle Platzhalter in geschweiften Klammern exakt. Erhalte Zeilenumbrüche, maskierte Klammern und die Linksyntax [Linktext](Ziel). Übersetze den sichtbaren Linktext und lasse das Linkziel unverändert.
    Antworte ausschließlich mit einem gültigen JSON-Objekt ohne Markdown-Codeblock. Verwende genau die angegebenen Sprachcodes als Schlüssel und den übersetzten Text als Wert.
    JSON-Format: ${adminTranslationExample(targets)}

    Sprachschlüssel: $key
    Deutscher Ausgangstext als JSON-String: ${JsonPrimitive(german)}
    """.trimIndent()

internal fun validAdminTranslationValue(value: String): Boolean =
    value.isNotBlank() &&
        '\u0000' !in value &&
        value.encodeToByteArray().size <= 16 * 1024

internal fun parseAdminTranslationResult(
    input: String,
    german: String,
    targets: Set<String>
): Map<String, String>? {
    val root = try {
        Json.parseToJsonElement(input) as? JsonObject
    } catch (_: SerializationException) {
        null
    } ?: return null
    // Missing or extra language codes reject the whole reply, and an empty target set always
    // fails.
    if (targets.isEmpty() || root.keys != targets) return null

    // Every translation must keep exactly the placeholders of the German source text.
    val expectedPlaceholders = german.placeholders()
    val result = linkedMapOf<String, String>()
    // forEach is inline here, so each return null leaves the whole function at the first bad
    // entry.
    root.forEach { (code, value) ->
        val primitive = value as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        val translated = primitive.content
        if (
            !validAdminTranslationValue(translated) ||
                translated.placeholders() != expectedPlaceholders
        ) return null
        result[code] = translated
    }
    return result
}

private fun String.placeholders(): Set<String> =
    translationPlaceholder.findAll(this).map { it.value }.toSet()
