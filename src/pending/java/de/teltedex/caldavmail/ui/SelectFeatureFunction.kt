package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AppSection

/** Funktionsreferenz des Arbeitsbereichsmenues auf selectFeature. */
private class SelectFeatureFunction(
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
