/*
 * Pairs the keep choices from one review with the sync problems found.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeepReviewResult internal constructor(
    val choices: List<DavDeviceCalendarKeepChoice>,
    val problems: List<DavDeviceCalendarSyncProblem>
)
