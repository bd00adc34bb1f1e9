/*
 * Singleton record-pair predicate whose result comes straight from sameDavDeviceContactData.
 */
package de.teltedex.caldavmail.domain

internal data object StageDavDeviceContactEditorSameData : (
    CollectionRecord,
    CollectionRecord,
) -> Boolean {
    override fun invoke(
        left: CollectionRecord,
        right: CollectionRecord,
    ) = sameDavDeviceContactData(left, right)
}
