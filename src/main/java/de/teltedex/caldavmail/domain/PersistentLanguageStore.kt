/*
 * Loads and saves the UI language code in secure text storage under one fixed key, and falls back
 * to the platform default.
 */
package de.teltedex.caldavmail.domain

internal class PersistentLanguageStore(
    private val storage: SecureTextStorage
) : LanguageStore {
    override suspend fun load(): MorgaLanguage? {
        restoreMorgaTranslations()
        val saved = storage.read("morga-ui-language-v1")
            ?.let { code -> MorgaLanguage.fromCode(code) }
        // An absent or unrecognized stored code falls back to the platform default code.
        return saved ?: MorgaLanguage.fromCode(platformDefaultLanguageCode())
    }

    override suspend fun save(language: MorgaLanguage) {
        storage.write("morga-ui-language-v1", language.code)
    }
}
