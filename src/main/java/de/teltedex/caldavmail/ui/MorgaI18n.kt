/*
 * Resolves UI strings for one language through a layered lookup and fills named placeholders.
 * Compose code reaches the instance through LocalMorgaI18n, which tr reads. The constructor
 * settles the language first, value walks the maps in a fixed order, and text post-processes what
 * value returns.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.MorgaLanguagePack
import de.teltedex.caldavmail.domain.availableLanguages
import de.teltedex.caldavmail.domain.morgaTranslations

class MorgaI18n(
    language: MorgaLanguage,
    private val overrides: Map<String, Map<String, String>> =
        morgaTranslations.value.overrides,
    private val packs: Map<String, Map<String, String>> =
        morgaTranslations.value.packs,
    val languages: List<MorgaLanguagePack> =
        morgaTranslations.value.availableLanguages()
) {
    /**
     * A language whose code is not among languages is replaced by German, and this.language below
     * always refers to this checked value.
     */
    val language = if (languages.any { it.code == language.code }) {
        language
    } else {
        MorgaLanguage.GERMAN
    }
    /**
     * getValue throws when the bundled catalogs have no "de" entry, so construction fails then;
     * translations instead falls back to an empty map for an unknown code.
     */
    private val fallback = GeneratedTranslations.catalogs.getValue("de")
    private val translations = GeneratedTranslations.catalogs[this.language.code].orEmpty()

    // Lookup order: overrides, packs, bundled catalog, German overrides, German catalog, the key itself.
    fun value(key: String): String = overrides[language.code]?.get(key)
        ?: packs[language.code]?.get(key)
        ?: translations[key]
        ?: overrides["de"]?.get(key)
        ?: fallback[key]
        ?: key

    fun text(key: String, parameters: Map<String, Any?> = emptyMap()): String {
        val raw = value(key)
        // Only strings containing "](" or "\[" go through translationTextParts, which splits them
        // into parts whose text is joined back together.
        var result = if ("](" in raw || "\\[" in raw) {
            translationTextParts(raw, language.code).joinToString("") { it.text }
        } else {
            raw
        }
        // Parameters are substituted in map order, and a null value becomes an empty string;
        // tokens with no matching parameter stay as they are.
        parameters.forEach { (name, value) ->
            result = result.replace("{$name}", value?.toString().orEmpty())
        }
        return result
    }
}

/** The catalog of the chosen language; CalDavMailApp provides it, German until then. */
val LocalMorgaI18n = staticCompositionLocalOf { MorgaI18n(MorgaLanguage.GERMAN) }

/** Text of [key] in the current language, with `{name}` placeholders filled from [parameters]. */
@Composable
fun tr(key: String, vararg parameters: Pair<String, Any?>): String =
    LocalMorgaI18n.current.text(key, parameters.toMap())
