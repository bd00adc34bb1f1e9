/*
 * Builds an action sheet whose buttons change two dialog flags and a notice string owned by the
 * caller. Each action first sets actionDialog to false, closing the sheet before anything else
 * happens. Move and copy then open the folder dialog, while delete passes i18n and notice on to
 * demoNotice.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every change made here goes through the three MutableState parameters, so the caller must read
 * those same states to react to a choice.
 */
@Composable
private fun ColumnScope.actionSheetContent(
    i18n: MorgaI18n,
    actionDialog: MutableState<Boolean>,
    folderDialog: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(designText("actions"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // Move and copy set the same two flags in the same order.
        DesignAction(
            designText("move"),
            DesignIcon.Folder,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                actionDialog.value = false
                folderDialog.value = true
            },
        )
        DesignAction(
            designText("copy"),
            DesignIcon.Mail,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                actionDialog.value = false
                folderDialog.value = true
            },
        )
        // The danger flag marks this as the destructive choice, and the click goes straight to
        // demoNotice with no confirmation step in between.
        DesignAction(
            designText("delete"),
            DesignIcon.Trash,
            danger = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = { actionDialog.value = false; demoNotice(i18n, notice) },
        )
    }
}

/**
 * This only hides the sheet by clearing actionDialog, leaving folderDialog and notice as they are.
 */
@Composable
private fun cancelButton(actionDialog: MutableState<Boolean>) =
    TextButton(onClick = { actionDialog.value = false }) { }
