package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The button labels of CalDavMailApp's pending series-move list (CalendarWorkspaceMoveItem). */
internal object SeriesMoveButtonLabels {
    val reviewLabel: @Composable RowScope.() -> Unit = { Text(tr("calendar.version_review_action")) }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text(tr("action.cancel")) }
}
