/*
 * Sidebar flags for one workspace; by default it shows but omits reminders.
 */
package de.teltedex.caldavmail.ui

data class AgendaSidebarOptions(
    val enabled: Boolean = true,
    val showReminders: Boolean = false,
)
