/*
 * Serializes a pending device-contact edit into a tagged field list and parses it back, checking
 * that the fields agree with each other. encode writes the nine-field card-device-v1 layout when
 * no editor operation is attached and the ten-field editor layout otherwise, and decodeOrNull
 * accepts either tag.
 */
package de.teltedex.caldavmail.domain

internal data class DavDeviceContactDraft(
    val bookId: String,
    val raw: String,
    val operationId: String,
    val phase: String,
    val proposedDigest: String,
    val observedDigest: String = "",
    val href: String = "",
    val etag: String = "",
    val editorOperation: String = ""
) {
    fun encode(): String = if (editorOperation.isEmpty())
        CollectionFields.encode(
            *arrayOf("card-device-v1", bookId, raw, operationId, phase, proposedDigest, observedDigest, href, etag)
        )
    else CollectionFields.encode(
        *arrayOf(
            "card-device-editor-v1", bookId, raw, operationId, phase, proposedDigest,
            observedDigest, href, etag, editorOperation
        )
    )

    companion object {
        fun decodeOrNull(payload: String): DavDeviceContactDraft? {
            val fields = CollectionFields.decode(payload)
            // Returns null only when the leading tag is neither of the two; a known tag with
            // malformed fields throws from require instead.
            if (fields.firstOrNull() !in setOf("card-device-v1", "card-device-editor-v1")) return null
            require(
                (
                    fields.size == 9 && fields[0] == "card-device-v1" ||
                        fields.size == 10 && fields[0] == "card-device-editor-v1"
                    ) &&
                    fields[1].isNotBlank() &&
                    fields[3].isNotBlank() &&
                    fields[5].isNotBlank()
            )
            require(fields[4] in setOf("STAGED", "BOUND", "ABSENT"))
            VCardDocument(fields[2]).validate()
            // Past STAGED, observedDigest and href must both be set, and only BOUND also needs an
            // etag.
            require(fields[4] == "STAGED" || fields[6].isNotBlank() && fields[7].isNotBlank())
            require(fields[4] != "BOUND" || fields[8].isNotBlank())
            // An editor-v1 payload with an empty tenth field decodes to an empty editorOperation,
            // so encoding it again gives the nine-field layout.
            val editor = fields.getOrNull(9).orEmpty()
            if (editor.isNotEmpty()) {
                val operation = DavDeviceOperation.decode(editor)
                // The editor operation must carry this draft's operationId and still be PREPARED,
                // and its payload reference must name this book and proposed digest.
                require(operation.id == fields[3] && operation.state == DavDeviceOperationState.PREPARED)
                val reference = DavDeviceContactPushReference.decode(operation.payloadReference)
                require(
                    reference.sourceEditor &&
                        reference.bookId == fields[1] &&
                        reference.proposedCardDigest == fields[5]
                )
            }
            return DavDeviceContactDraft(
                fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8], editor
            )
        }
    }
}
