/*
 * Holds the inputs that a calendar direction change is planned against: the binding, generation,
 * revision, both directions, inventory revisions and sync problems, plus a suspend checkpoint that
 * revalidate runs.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarDirectionPlan(
    val bindingId: String,
    val generation: Long,
    val revision: Long,
    val previous: DavDeviceDirection,
    val requested: DavDeviceDirection,
    val nativeRevision: String?,
    val remoteRevision: String?,
    val problems: List<DavDeviceCalendarSyncProblem>,
    private val checkpoint: suspend () -> Unit,
) {
    val completeInventories: Boolean get() = nativeRevision != null && remoteRevision != null
    val unchangedBaseline: Boolean get() = completeInventories && problems.isEmpty()

    suspend fun revalidate() { checkpoint() }
}
