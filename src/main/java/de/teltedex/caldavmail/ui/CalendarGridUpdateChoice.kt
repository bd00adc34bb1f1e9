package de.teltedex.caldavmail.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable

/**
 * Outcome options for applying a time change in the calendar grid.
 */
enum class CalendarGridUpdateChoice {
    SAVE_ONLY,
    SEND_UPDATE,
    CANCEL,
}

/**
 * Asks how a grid move of an event the user organizes with attendees is applied; "send update" is
 * offered only with [canSendUpdate] (calendar mail needs a plan with Plus). Closing it cancels.
 */
@Composable
internal fun CalendarGridUpdateDialog(canSendUpdate: Boolean, onChoice: (CalendarGridUpdateChoice) -> Unit) {
    AlertDialog(
        onDismissRequest = { onChoice(CalendarGridUpdateChoice.CANCEL) },
        title = { Text(tr("calendar.grid_update_title")) },
        text = { Text(tr("calendar.grid_update_question")) },
        confirmButton = {
            Row {
                if (canSendUpdate) {
                    TextButton(onClick = { onChoice(CalendarGridUpdateChoice.SEND_UPDATE) }) { Text(tr("calendar.grid_update_send")) }
                }
                TextButton(onClick = { onChoice(CalendarGridUpdateChoice.SAVE_ONLY) }) { Text(tr("calendar.grid_update_save_only")) }
            }
        },
        dismissButton = { TextButton(onClick = { onChoice(CalendarGridUpdateChoice.CANCEL) }) { Text(tr("common.cancel")) } },
    )
}
