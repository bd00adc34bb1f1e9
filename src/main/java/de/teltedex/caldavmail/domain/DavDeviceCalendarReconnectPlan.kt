package de.teltedex.caldavmail.domain

class DavDeviceCalendarReconnectPlan(val selection: DavDeviceCalendarReviewAccount, val comparison: DavDeviceCalendarDirectionPlan, val principal: CalendarPrincipalIdentity? = null) {
    // Reconciling is possible only when both inventories are complete and every problem is one of these kinds
    val canReconcile: Boolean get() {
        val reconcilable = setOf("device.calendar.direction.local_changes", "device.calendar.direction.remote_changed", "device.calendar.direction.remote_removed", "device.calendar.direction.remote_added", "device.calendar.direction.native_unmapped", "device.calendar.direction.native_tracking")
        // An empty problem list passes the all check, so complete inventories with no problems
        // still count as reconcilable.
        return comparison.completeInventories && comparison.problems.all { it.reasonKey in reconcilable }
    }

    /**
     * Delegates to the comparison; this plan holds no state of its own to refresh.
     */
    suspend fun revalidate() {
        comparison.revalidate()
    }

    override fun toString(): String = "DavDeviceCalendarReconnectPlan"
}
