/*
 * Tracks which settings section is open, held in Compose state so readers recompose when it
 * changes, and gives each open section its own nested group for subsections.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.newCalendarRecordId

/** Keeps at most one section open; opening a section gives it a fresh nested group. */
@Stable
internal class SettingsDisclosureGroup {
    private val identity = newCalendarRecordId()
    var openSection by mutableStateOf<String?>(null)
        private set
    var children by mutableStateOf<SettingsDisclosureGroup?>(null)
        private set

    internal fun headerKey(section: String) = "settings-header:$identity:$section"
    fun toggle(section: String) {
        open(if (section == openSection) null else section)
    }
    fun open(section: String?) {
        // Reopening the same section does nothing, so its nested group and that group's state
        // survive.
        if (section == openSection) return
        // Closing with null drops the nested group, and switching sections replaces it with an
        // empty one.
        children = section?.let { SettingsDisclosureGroup() }
        openSection = section
    }
}
