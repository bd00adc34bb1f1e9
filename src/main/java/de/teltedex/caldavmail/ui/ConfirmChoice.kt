/*
 * Confirms the chosen keep option and then clears the selection.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice

internal suspend fun confirmChoice(
    choice: DavDeviceCalendarKeepChoice,
    selected: androidx.compose.runtime.MutableState<DavDeviceCalendarKeepChoice?>,
) {
    choice.confirm()
    // Cleared only once confirm returns without throwing.
    selected.value = null
}
