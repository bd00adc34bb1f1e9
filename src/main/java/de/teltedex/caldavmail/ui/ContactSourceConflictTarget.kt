/*
 * Ties a book selection to one source conflict, optionally narrowed by a device conflict or a
 * recovery review.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookSourceConflict
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DavDeviceContactConflict
import de.teltedex.caldavmail.domain.DavDeviceContactRecoveryReview

data class ContactSourceConflictTarget(
    val selection: BookSelection,
    val conflict: AddressBookSourceConflict,
    val device: DavDeviceContactConflict? = null,
    val recovery: DavDeviceContactRecoveryReview? = null
) {
    /**
     * Recomputed on each read; the binding id comes from the device conflict first, then the
     * recovery review, otherwise an empty field.
     */
    val key: String
        get() = CollectionFields.encode(
            selection.key,
            conflict.id,
            device?.bindingId ?: recovery?.bindingId ?: "",
            recovery?.operation?.id ?: ""
        )
}
