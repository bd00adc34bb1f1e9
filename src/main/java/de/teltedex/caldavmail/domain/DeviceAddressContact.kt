/*
 * Holds one contact as an immutable value: a required lookup key and name, plus optional
 * identifiers and email and phone lists.
 */
package de.teltedex.caldavmail.domain

/**
 * versions holds further records of this same type, so one contact can nest others; writable
 * defaults to true, every other optional field to null or empty.
 */
data class DeviceAddressContact(
    val lookupKey: String,
    val name: String,
    val sources: Set<DeviceContactSource> = emptySet(),
    val snapshotKey: String? = null,
    val providerId: Long? = null,
    val simName: String? = null,
    val rawId: Long? = null,
    val writable: Boolean = true,
    val versions: List<DeviceAddressContact> = emptyList(),
    val publishedBookId: String? = null,
    val publishedContactId: String? = null,
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val nameParts: ContactNameParts? = null,
)
