package de.teltedex.caldavmail.domain

/** One contact row of a device contact book; SIM rows carry the contact and its snapshot instead of a version. */
data class DeviceContactBookRow(
    val key: String,
    val version: Long? = null,
    val writable: Boolean = true,
    val simContact: DeviceAddressContact? = null,
    val simSnapshot: DeviceContactMoveSnapshot? = null,
)
