/*
 * Holds one pending-refresh flag that request sets, complete clears and awaitRequest suspends on
 * until it is true. Repeated requests before completion collapse into one.
 */
package de.teltedex.caldavmail.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class CalendarRefreshRequest {
    private val requested = MutableStateFlow(false)

    val pending: StateFlow<Boolean> = requested.asStateFlow()

    fun request() {
        requested.value = true
    }

    fun complete() {
        requested.value = false
    }

    suspend fun awaitRequest() {
        pending.first { requested -> requested }
    }
}
