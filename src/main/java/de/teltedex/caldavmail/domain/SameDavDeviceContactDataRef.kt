/*
 * Passes both collection records to sameDavDeviceContactData and returns its boolean unchanged.
 */
package de.teltedex.caldavmail.domain

internal object SameDavDeviceContactDataRef {
    operator fun invoke(first: CollectionRecord, second: CollectionRecord): Boolean =
        sameDavDeviceContactData(first, second)
}
