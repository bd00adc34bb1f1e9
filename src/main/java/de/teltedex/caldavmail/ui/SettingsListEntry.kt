/*
 * Pairs a lazy-list item key and content type with that item's composable content.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private data class SettingsListEntry(
    val key: Any,
    val contentType: Any?,
    val content: @Composable LazyItemScope.() -> Unit
)
