/*
 * Passes both collection records to sameDavDeviceContactPullData and returns its boolean
 * unchanged.
 */
package de.teltedex.caldavmail.domain

internal object SameDavDeviceContactPullDataRef {
    operator fun invoke(first: CollectionRecord, second: CollectionRecord): Boolean =
        sameDavDeviceContactPullData(first, second)
}
