/*
 * On desktop the back handler ignores both arguments and does nothing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
) = Unit
