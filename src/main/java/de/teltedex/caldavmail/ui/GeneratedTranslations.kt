package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.bundledMorgaLanguages
import kotlinx.serialization.json.Json

/**
 * The built-in catalogs, one JSON object per bundled language in
 * resources/translations/<code>.json, read once on first use.
 */
object GeneratedTranslations {
    /**
     * A bundled language without its resource file fails the first access with the path as the
     * message. Malformed JSON or non-string values throw as well.
     */
    val catalogs: Map<String, Map<String, String>> by lazy {
        bundledMorgaLanguages.associate { pack ->
            val text = requireNotNull(GeneratedTranslations::class.java.getResource("/translations/${pack.code}.json")) {
                "translations/${pack.code}.json"
            }.readText(Charsets.UTF_8)
            pack.code to Json.decodeFromString<Map<String, String>>(text)
        }
    }
}
