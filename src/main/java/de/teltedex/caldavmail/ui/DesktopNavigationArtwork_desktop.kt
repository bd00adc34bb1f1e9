/*
 * Maps each app section to a PNG resource path under icons and loads it through the shared artwork
 * painter at the section's chrome size.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

import de.teltedex.caldavmail.domain.AppSection

@Composable
internal fun platformDesktopSectionPainter(section: AppSection): Painter? {
    val name = when (section) {
        AppSection.MAIL -> "mail"
        AppSection.CALENDAR -> "calendar"
        AppSection.CONTACTS -> "contacts"
        // TASKS reuses the notes artwork.
        AppSection.TASKS -> "notes"
        // Both settings sections share one image.
        AppSection.SETTINGS, AppSection.MAIL_SETTINGS -> "settings"
    }
    return rememberDesktopArtworkPainter(
        "icons/morga_nav_$name.png",
        DesktopChrome.iconSize(section),
    )
}
