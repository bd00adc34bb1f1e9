/*
 * Pairs the binding, which may be null, with problems collected during sync.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarSyncResult(
    val binding: DavDeviceBinding?,
    val problems: List<DavDeviceCalendarSyncProblem>
) {
    /**
     * True only for an active binding with its initial seed complete and no problems; a null
     * binding yields false.
     */
    val complete: Boolean
        get() = binding?.phase == DavDevicePhase.ACTIVE &&
            binding.initialSeedComplete &&
            problems.isEmpty()
}
