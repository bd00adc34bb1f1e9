package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AppSection

/** Funktionsreferenz des Arbeitsbereichsmenues auf selectFeature. */
internal class SelectFeatureFunction(
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val onSectionChange: (AppSection) -> Unit,
) : ((AppSection) -> Unit) {
    /**
     * Focus manager and keyboard controller are forwarded together; the keyboard may be null when
     * no software keyboard controller exists.
     */
    override fun invoke(section: AppSection) {
        selectFeature(
            focusManager = focusManager,
            keyboard = keyboard,
            onSectionChange = onSectionChange,
            section = section,
        )
    }
}

/**
 * Opens [section] from the workspace menu: the focused field gives up its focus (so a pending
 * edit is committed) and the software keyboard closes before the section changes.
 */
internal fun selectFeature(
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    onSectionChange: (AppSection) -> Unit,
    section: AppSection,
) {
    focusManager.clearFocus()
    keyboard?.hide()
    onSectionChange(section)
}
