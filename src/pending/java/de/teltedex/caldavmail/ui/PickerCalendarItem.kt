/*
 * Renders one checkbox row for a single account calendar, labelled with its display name, checked
 * when its id is in the selection.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PickerCalendarItem(
    private val items: List<AccountCalendarOption>,
    private val accountLabels: Map<String, String>,
    private val duplicateNames: Set<String>,
    private val selectedIds: Set<String>,
    private val onSelect: (Set<String>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[scope.run { index }]
        AgendaCalendarChoice(
            label =
                option.calendar.displayName.let { name ->
                    accountLabels[option.accountEmail]
                        ?.takeIf { name in duplicateNames }
                        ?.let { account -> "$name · $account" }
                        ?: name
                },
            checked = option.id in selectedIds,
            onCheckedChange = {
                mailAgendaCalendarPickerToggle(onSelect, selectedIds, option.id)
            },
        )
    }
}
