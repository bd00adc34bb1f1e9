package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCategory

/**
 * Closes the inline account form if the open section no longer matches the form's category.
 */
internal suspend fun collapseFormIfSectionChanged(
    accountSections: SettingsDisclosureGroup,
    formCategory: MutableState<AccountCategory>,
    formVisible: MutableState<Boolean>,
) {
    // The form belongs to one category's section; once another section (or none) is open, keeping
    // it visible would orphan it.
    if (accountSections.openSection != accountSettingsSection(formCategory.value)) {
        formVisible.value = false
    }
}
