/*
 * Stores a pending remote pull as a tagged field list, in version 1 without a prepared operation
 * or version 2 with one. `decodeOrNull` returns null only for an unknown tag; a known tag with bad
 * contents throws.
 */
package de.teltedex.caldavmail.domain

/** Remote-Anweisung mit optionaler, bereits vorbereiteter Kartenersetzung. */
data class DavDeviceContactPullDraft(
    val bookId: String,
    val raw: String,
    val operationId: String,
    val targetDigest: String,
    val href: String,
    val remoteVersion: String,
    val preparedOperation: String = "",
) {
    /**
     * Version 1 is written whenever `preparedOperation` is empty, so drafts without one keep the
     * seven-field form.
     */
    fun encode(): String =
        if (preparedOperation.isEmpty()) {
            CollectionFields.encode("card-device-pull-v1", bookId, raw, operationId, targetDigest, href, remoteVersion)
        } else {
            CollectionFields.encode(
                "card-device-pull-v2", bookId, raw, operationId, targetDigest, href, remoteVersion, preparedOperation,
            )
        }

    companion object {
        fun decodeOrNull(raw: String): DavDeviceContactPullDraft? {
            val f = CollectionFields.decode(raw)
            if (f.firstOrNull() !in setOf("card-device-pull-v1", "card-device-pull-v2")) return null
            // The field count must fit the tag; book id, operation id, target digest and href must
            // not be blank. The remote version may be blank, and the raw card is checked
            // separately by `validate()`.
            require(
                ((f.size == 7 && f[0] == "card-device-pull-v1") ||
                    (f.size == 8 && f[0] == "card-device-pull-v2")) &&
                    f[1].isNotBlank() && f[3].isNotBlank() && f[4].isNotBlank() && f[5].isNotBlank(),
            )
            VCardDocument(f[2]).validate()
            return DavDeviceContactPullDraft(
                f[1], f[2], f[3], f[4], f[5], f[6], f.getOrNull(7).orEmpty(),
            ).also { value ->
                if (value.preparedOperation.isNotEmpty()) {
                    // A prepared operation must belong to this draft's operation id, be in the
                    // PREPARED state and carry a contact replacement.
                    val operation = DavDeviceOperation.decode(value.preparedOperation)
                    require(
                        operation.id == value.operationId &&
                            operation.state == DavDeviceOperationState.PREPARED &&
                            operation.contactReplacement() != null,
                    )
                }
            }
        }
    }
}
