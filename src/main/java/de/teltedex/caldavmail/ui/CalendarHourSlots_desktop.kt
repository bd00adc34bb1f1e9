/*
 * Always returns true, so individual hour slots are always requested.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

@Composable
fun calendarNeedsIndividualHourSlots(): Boolean = true
