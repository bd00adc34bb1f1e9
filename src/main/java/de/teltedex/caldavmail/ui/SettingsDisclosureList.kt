package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListScope

/**
 * The lazy-list form: a header item for [section] that opens it in [sections], and the items of
 * [content] while it is the open one. At most one section of a group is open.
 */
internal fun LazyListScope.settingsDisclosure(
    section: String,
    sections: SettingsDisclosureGroup,
    content: LazyListScope.() -> Unit,
) {
    item(key = sections.headerKey(section)) {
        SettingsDisclosureHeader(tr(section), sections.openSection == section) { sections.toggle(section) }
    }
    if (sections.openSection == section) content()
}
