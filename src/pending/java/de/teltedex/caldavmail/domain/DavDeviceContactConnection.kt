package de.teltedex.caldavmail.domain

data class DavDeviceContactConnection(
    val previous: DavDeviceContactSetup,
    val target: DavDeviceContactSetup,
    val direction: DavDeviceDirection,
    val nativeRevision: String,
    val remoteRevision: String,
    val localRevision: String,
    val rows: List<DavDeviceContactConnectionRow>,
    val extra: List<DavDeviceOperation> = emptyList(),
    val previousDirection: DavDeviceDirection? = null,
) {
    fun encode(): String {
        previous.validate()
        target.validate()
        require(previous.username == target.username && previous.repositoryScope == target.repositoryScope)
        // Each revision must be exactly 64 lowercase hex characters.
        require(listOf(nativeRevision, remoteRevision, localRevision).all { it.matches(Regex("[0-9a-f]{64}")) })
        require(rows.size <= 100_000 && rows.distinctBy { it.entityKey }.size == rows.size)
        // A previous direction is only allowed when the setup is unchanged and the direction
        // differs; && binds tighter than ||, so null always passes.
        require(previousDirection == null || previous == target && previousDirection != direction)
        // The optional previous direction is appended last, giving nine fields without it and ten
        // with it, matching decode's 9..10 range.
        return CollectionFields.encode(*(listOf("dav-contact-connection-v1", previous.encode(), target.encode(), direction.name, nativeRevision, remoteRevision, localRevision, CollectionFields.encode(*rows.map(DavDeviceContactConnectionRow::encode).toTypedArray()), CollectionFields.encode(*extra.map(DavDeviceOperation::encode).toTypedArray())) + listOfNotNull(previousDirection?.name)).toTypedArray())
    }
    /**
     * Decoding re-encodes the result and requires it to equal the input, so any non-canonical
     * text, bad revision, duplicate row key or unknown direction name is rejected rather than
     * accepted.
     */
    companion object { fun decode(raw: String): DavDeviceContactConnection { val f = CollectionFields.decode(raw); require(f.size in 9..10 && f[0] == "dav-contact-connection-v1"); return DavDeviceContactConnection(DavDeviceContactSetup.decode(f[1]), DavDeviceContactSetup.decode(f[2]), DavDeviceDirection.valueOf(f[3]), f[4], f[5], f[6], CollectionFields.decode(f[7]).map(DavDeviceContactConnectionRow::decode), CollectionFields.decode(f[8]).map(DavDeviceOperation::decode), f.getOrNull(9)?.let { DavDeviceDirection.valueOf(it) }).also { require(it.encode() == raw) } } }
}
