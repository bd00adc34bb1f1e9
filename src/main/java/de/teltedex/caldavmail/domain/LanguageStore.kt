/*
 * Loads and saves the chosen language; load yields null when none is stored.
 */
package de.teltedex.caldavmail.domain

interface LanguageStore {
    suspend fun load(): MorgaLanguage?
    suspend fun save(language: MorgaLanguage)
}
