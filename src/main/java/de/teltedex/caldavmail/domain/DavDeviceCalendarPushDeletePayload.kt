/*
 * Packs a device calendar delete push into one string and reads it back. encode checks every field
 * combination and then joins the fields through CollectionFields. It uses the v1 layout of seven
 * fields, or the v2 layout of ten fields when a keep request id is set. decode splits the string,
 * rebuilds the payload and requires that re-encoding it gives back the exact input.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarPushDeletePayload(
    val native: DavDeviceCalendarDeletePayload,
    val principalUrl: String,
    val participants: Set<String>,
    val serverGone: Boolean = false,
    val nativeState: DavDeviceOperationState = DavDeviceOperationState.PREPARED,
    /** Empty while PREPARED, otherwise a 64-char lowercase hex digest. */
    val nativeVersion: String = "",
    /** Non-empty selects the v2 encoding that carries the keep request fields. */
    val keepRequestId: String = "",
    /** 64-char lowercase hex digest; empty when keepRequestId is empty. */
    val keepRequestVersion: String = "",
    /** Must share id and time zone with native.original; equal to it unless a keep request is present. */
    val remoteOriginal: CalendarOriginalReference = native.original
) {
    /**
     * Returns only the class name, so string output shows no field values.
     */
    override fun toString(): String = "DavDeviceCalendarPushDeletePayload"

    fun encode(): String {
        val keepRequested = keepRequestId.isNotEmpty()
        // The nested native payload may carry no keep request id of its own.
        require(!native.keepRequestId.isNotEmpty())
        require(principalUrl.isNotBlank() && participants.isNotEmpty())
        require(nativeState in setOf(
            DavDeviceOperationState.PREPARED,
            DavDeviceOperationState.DISPATCHING,
            DavDeviceOperationState.NOT_APPLIED,
            DavDeviceOperationState.CONFIRMED
        ))
        // A state past PREPARED is allowed only when serverGone is set, and it then needs a
        // 64-char hex version.
        require(serverGone || nativeState == DavDeviceOperationState.PREPARED)
        if (nativeState == DavDeviceOperationState.PREPARED) {
            require(nativeVersion.isEmpty())
        } else {
            require(serverGone && nativeVersion.matches(Regex("[a-f0-9]{64}")))
        }
        // Without a keep request the version must be empty. With one, the id must be lowercase
        // UUID-shaped text and the version a 64-char hex digest.
        require(if (!keepRequested) keepRequestVersion.isEmpty() else {
            keepRequestId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-" +
                "[a-f0-9]{12}")) && keepRequestVersion.matches(Regex("[a-f0-9]{64}"))
        })
        remoteOriginal.validate()
        require(remoteOriginal.id == native.original.id &&
            remoteOriginal.interpretationTimeZone ==
                native.original.interpretationTimeZone &&
            (keepRequested || remoteOriginal == native.original))
        val fields = arrayOf(
            if (!keepRequested) "dav-calendar-push-delete-v1" else
                "dav-calendar-push-delete-v2",
            native.encode(),
            principalUrl,
            CollectionFields.encode(*participants.sorted().toTypedArray()),
            if (serverGone) "1" else "0",
            nativeState.name,
            nativeVersion
        ).toList() + if (!keepRequested) emptyList() else listOf(
            keepRequestId,
            keepRequestVersion,
            remoteOriginal.encode()
        )
        val encoded = CollectionFields.encode(*fields.toTypedArray())
        require(encoded.length <= 32_000_000)
        return encoded
    }

    companion object {
        fun decode(raw: String): DavDeviceCalendarPushDeletePayload {
            // The same 32,000,000-character cap as encode is checked before any parsing.
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            require((fields.size == 7 && fields[0] == "dav-calendar-push-delete-v1") ||
                (fields.size == 10 && fields[0] == "dav-calendar-push-delete-v2"))
            require(fields[4] in setOf("0", "1"))
            val decoded = DavDeviceCalendarPushDeletePayload(
                DavDeviceCalendarDeletePayload.decode(fields[1]), fields[2],
                CollectionFields.decode(fields[3]).toSet(), fields[4] == "1",
                DavDeviceOperationState.valueOf(fields[5]), fields[6],
                fields.getOrNull(7).orEmpty(),
                fields.getOrNull(8).orEmpty(),
                fields.getOrNull(9)?.let(CalendarOriginalReference::decode)
                    ?: DavDeviceCalendarDeletePayload.decode(fields[1]).original
            )
            // Rejects non-canonical input. For example, a v2 tag with an empty keep id re-encodes
            // as v1, and unsorted participants re-encode in a different order.
            require(decoded.encode() == raw)
            return decoded
        }
    }
}
