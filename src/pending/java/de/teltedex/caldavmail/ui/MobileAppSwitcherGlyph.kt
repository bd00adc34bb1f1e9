package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.teltedex.caldavmail.domain.AppSection

internal class MobileAppSwitcherGlyph(
    private val target: AppSection,
) {
    @Composable
    fun Glyph(color: Color) {
        // Any section besides mail, calendar and contacts falls back to the tasks glyph.
        when (target) {
            AppSection.MAIL -> MailGlyph(color)
            AppSection.CALENDAR -> CalendarGlyph(color)
            AppSection.CONTACTS -> ContactGlyph(color)
            else -> TasksGlyph(color)
        }
    }
}
