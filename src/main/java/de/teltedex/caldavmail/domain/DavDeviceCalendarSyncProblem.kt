/*
 * Records one sync problem: a reason key plus optional resource, operation, native ids.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarSyncProblem(
    val reasonKey: String,
    val resourceId: String? = null,
    val operationId: String? = null,
    val nativeId: String? = null
)
