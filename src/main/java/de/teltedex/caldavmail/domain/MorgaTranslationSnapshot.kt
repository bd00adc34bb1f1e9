/*
 * Holds a revision with nested string maps; catalogs, languages and packs default to empty, so
 * revision and overrides alone suffice.
 */
package de.teltedex.caldavmail.domain

data class MorgaTranslationSnapshot(
    val revision: Long,
    val overrides: Map<String, Map<String, String>>,
    val catalogs: Map<String, Map<String, String>> = emptyMap(),
    val languages: List<MorgaLanguagePack> = emptyList(),
    val packs: Map<String, Map<String, String>> = emptyMap()
)
