package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The thin line between two entries of a settings list. */
@Composable
fun SettingsItemDivider() {
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = MorgaAppearance.line)
}
