/*
 * Turns taps on three message actions into changes of shared MutableState values that the caller
 * reads to show or hide dialogs, and renders a notice dialog for a given string. Every action
 * first sets actionDialog to false, so the action sheet closes before the folder picker or the
 * notice takes over.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Part of the Morga design prototype screen: the column of message actions and
// the dialog for the notice shown after a demo action.

@Composable
private fun actionColumn(
    i18n: MorgaI18n,
    actionDialog: MutableState<Boolean>,
    folderDialog: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Move swaps dialogs in one click: the action flag goes false and the folder flag true.
        DesignAction(
            label = designText("move"),
            icon = DesignIcon.Folder,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                actionDialog.value = false
                folderDialog.value = true
            },
        )
        // Copy opens the same folder picker as move.
        DesignAction(
            label = designText("copy"),
            icon = DesignIcon.Mail,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                actionDialog.value = false
                folderDialog.value = true
            },
        )
        // Delete is styled as dangerous and, instead of opening the folder picker, passes i18n and
        // notice to demoNotice.
        DesignAction(
            label = designText("delete"),
            icon = DesignIcon.Trash,
            danger = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                actionDialog.value = false
                demoNotice(i18n, notice)
            },
        )
    }
}

/**
 * Tapping outside and tapping OK both reset notice to null, so both close the dialog the same way.
 */
@Composable
private fun NoticeDialog(text: String, notice: MutableState<String?>) {
    AlertDialog(
        onDismissRequest = { notice.value = null },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { notice.value = null }) {
                Text(designText("ok"))
            }
        },
    )
}
