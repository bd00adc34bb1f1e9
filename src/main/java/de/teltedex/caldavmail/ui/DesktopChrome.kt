/*
 * Fixed desktop bar, header and icon sizes; iconSize returns a smaller 26 dp for the two settings
 * sections and 36 dp for every other section.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AppSection

object DesktopChrome {
  val BarThickness: Dp = 48.dp
  val HeaderHeight: Dp = 24.dp
  val IconSize: Dp = 36.dp

  fun iconSize(section: AppSection): Dp =
    when (section) {
      AppSection.SETTINGS,
      AppSection.MAIL_SETTINGS,
      -> 26.dp
      else -> IconSize
    }
}
