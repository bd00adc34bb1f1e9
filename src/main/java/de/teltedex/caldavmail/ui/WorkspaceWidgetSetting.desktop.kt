package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.AppSection

/** Desktop shows no per-section widget setting. */
@Composable
internal fun WorkspaceWidgetSetting(section: AppSection) {}
