package de.teltedex.caldavmail.domain

/** A contact's vCard together with its optional version. */
data class DeviceContactMoveSnapshot(
    val card: VCardDocument,
    val version: Int? = null,
)
