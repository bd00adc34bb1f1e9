/*
 * Pairs an integer index with a Compose Offset position.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.geometry.Offset

data class ContactAlphabetDrag(
    val index: Int,
    val position: Offset
)
