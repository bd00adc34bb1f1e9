/*
 * Singleton predicate comparing two collection records through sameDavDeviceContactPullData, not
 * the general data comparison.
 */
package de.teltedex.caldavmail.domain

internal data object StageDavDeviceContactPullSameData : (
    CollectionRecord,
    CollectionRecord,
) -> Boolean {
    override fun invoke(
        left: CollectionRecord,
        right: CollectionRecord,
    ) = sameDavDeviceContactPullData(left, right)
}
