package de.teltedex.caldavmail.domain

/** App UI language, identified by its language code. */
data class MorgaLanguage private constructor(val code: String) {
    /**
     * Only the two built-in codes get an uppercase name; any other code is returned unchanged, for
     * example "fr".
     */
    val name: String
        get() = when (code) {
            "de" -> "GERMAN"
            "en" -> "ENGLISH"
            else -> code
        }

    // These are code-backed singletons, not a closed enum; any matching code yields a language.
    companion object {
        val GERMAN = MorgaLanguage("de")
        val ENGLISH = MorgaLanguage("en")
        val entries = listOf(GERMAN, ENGLISH)

        private val codePattern = Regex("[a-z]{2,3}")

        fun fromCode(value: String?): MorgaLanguage {
            // Ignore a region/script suffix such as `en-US` or `en_US`.
            val code = value.orEmpty().trim().lowercase()
                .substringBefore('-')
                .substringBefore('_')
            // "english" is matched before the pattern because it is seven letters long; any other
            // full word, an empty value or a null falls back to GERMAN.
            return when {
                code == "english" -> ENGLISH
                codePattern.matches(code) -> MorgaLanguage(code)
                else -> GERMAN
            }
        }
    }
}
