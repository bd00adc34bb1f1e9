package de.teltedex.caldavmail.domain

/** Validates the plan and runs the direction change inside the bridge's calendar direction barrier. */
internal class DavDeviceCalendarDirectionRequestBlock(private val plan: DavDeviceCalendarDirectionPlan,private val controller: DavDeviceCalendarDirectionController) {
    suspend operator fun invoke(): DavDeviceBinding {
        // These checks run before entering the barrier, so a stale plan fails without waiting for
        // it.
        require(plan.unchangedBaseline)
        plan.revalidate()
        return controller.bridge.calendarDirectionBarrier {
            DavDeviceCalendarDirectionRequestBarrierBlock(plan,controller).invoke()
        }
    }
}
