package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One source in a settings list: its description on the left, its [action] on the right. */
@Composable
fun SettingsSourceActionRow(
    content: @Composable ColumnScope.() -> Unit,
    action: @Composable () -> Unit,
) {
    // The weighted column is measured after the action, so the action keeps its natural width and
    // a long description wraps within the remaining space instead of pushing the action off the
    // row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), content = content)
        action()
    }
}
