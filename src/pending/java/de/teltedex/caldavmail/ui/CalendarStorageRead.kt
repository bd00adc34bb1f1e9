package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot

/**
 * Either snapshot or failure is expected; retry does nothing by default.
 */
data class CalendarStorageRead(
    val snapshot: CalendarEventStoreSnapshot? = null,
    val failure: Exception? = null,
    val retry: () -> Unit = {},
)
