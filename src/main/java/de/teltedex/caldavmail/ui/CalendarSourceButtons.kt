package de.teltedex.caldavmail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable

/** Shows or hides a calendar in the grid (eye icon); the label names the action a tap performs. */
@Composable
internal fun CalendarVisibilityButton(visible: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    IconToggleButton(checked = visible, onCheckedChange = onChange, enabled = enabled) {
        Icon(if (visible) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, tr(if (visible) "settings.calendar_hide" else "settings.calendar_show"))
    }
}

/** Marks a calendar as a favourite (star icon). */
@Composable
internal fun CalendarFavoriteButton(favorite: Boolean, onChange: (Boolean) -> Unit) {
    IconToggleButton(checked = favorite, onCheckedChange = onChange) {
        Icon(if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder, null)
    }
}
