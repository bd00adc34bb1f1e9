/*
 * Singleton predicate over two collection records that forwards both unchanged to
 * sameDavDeviceContactData.
 */
package de.teltedex.caldavmail.domain

internal data object RequireNoDavDeviceContactDraftsSameData : (
    CollectionRecord,
    CollectionRecord,
) -> Boolean {
    override fun invoke(
        left: CollectionRecord,
        right: CollectionRecord,
    ) = sameDavDeviceContactData(left, right)
}
