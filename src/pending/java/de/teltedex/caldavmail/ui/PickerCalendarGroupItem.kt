/*
 * Renders one checkbox row for a group of team calendar feeds.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.teltedex.caldavmail.domain.TeamCalendarFeed

private class PickerCalendarGroupItem(
    private val items: List<Map.Entry<String, List<TeamCalendarFeed>>>,
    private val selectedIds: Set<String>,
    private val onSelect: (Set<String>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (groupId, group) = items[scope.run { index }]
        // The group's own id is added to its feeds' source ids, so selecting either the group or
        // any feed in it counts as selecting the group.
        val sourceIds = group.mapTo(hashSetOf()) { source -> source.sourceId } + groupId
        val checked = sourceIds.any { sourceId -> sourceId in selectedIds }
        AgendaCalendarChoice(
            label = teamCalendarGroupName(group),
            checked = checked,
            onCheckedChange = { onSelect((selectedIds - sourceIds) + listOfNotNull(groupId.takeIf { !checked })) },
        )
    }
}
