/*
 * Saves the language given at construction, then refreshes workspace widget labels; if the save
 * throws, the refresh never runs.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.LanguageStore
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.refreshWorkspaceWidgetLabels

internal class LanguageSaveAction(
    private val languageStore: LanguageStore,
    private val language: MorgaLanguage,
) {
    suspend operator fun invoke() {
        languageStore.save(language)
        refreshWorkspaceWidgetLabels()
    }
}
