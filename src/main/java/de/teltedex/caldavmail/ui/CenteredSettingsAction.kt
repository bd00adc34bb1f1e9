package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A settings button centred on its own line. */
@Composable
fun CenteredSettingsAction(content: @Composable () -> Unit) {
    // Full width is needed so Center puts the content mid-line instead of at the start of the row.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { content() }
}
