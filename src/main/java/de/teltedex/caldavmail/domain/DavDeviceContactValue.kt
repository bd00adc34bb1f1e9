/*
 * Wraps a typed contact value stored as a string and enforces the format for its type when the
 * value is built. Any violation throws IllegalArgumentException, so every instance that exists is
 * well-formed. The factory functions cover the common cases, and encode hands the type name and
 * the string to CollectionFields.
 */
package de.teltedex.caldavmail.domain

import kotlin.math.abs

data class DavDeviceContactValue(
    val type: DavDeviceContactValueType,
    val value: String = "",
) {
    init {
        require(value.length <= 32_000_000)
        when (type) {
            DavDeviceContactValueType.NULL -> require(value.isEmpty())
            DavDeviceContactValueType.INTEGER ->
                require(value.toLongOrNull()?.toString() == value)
            DavDeviceContactValueType.REAL ->
                require(value.toDoubleOrNull()?.let(::abs)?.let { it <= Double.MAX_VALUE } == true)
            DavDeviceContactValueType.BINARY ->
                require(value.length % 4 == 0 && value.matches(Regex("[A-Za-z0-9+/]*={0,2}")))
            DavDeviceContactValueType.BINARY_SHA256 -> {
                // Format: "<size>:<lowercase hex sha256>"
                val size = value.substringBefore(':').toLongOrNull()
                val digest = value.substringAfter(':')
                // For example, "12:" followed by 64 lowercase hex digits passes, while "012:..."
                // fails the round trip and "0:..." fails the range check.
                require(
                    size != null && size in 1..32_000_000L &&
                        size.toString() == value.substringBefore(':') &&
                        digest.matches(Regex("[0-9a-f]{64}")),
                )
            }
            DavDeviceContactValueType.TEXT -> Unit
        }
    }

    fun encode(): String = CollectionFields.encode(type.name, value)

    companion object {
        // A null string maps to the NULL type and its empty value.
        fun text(value: String?): DavDeviceContactValue =
            if (value == null) {
                DavDeviceContactValue(DavDeviceContactValueType.NULL)
            } else {
                DavDeviceContactValue(DavDeviceContactValueType.TEXT, value)
            }

        fun integer(value: Long): DavDeviceContactValue =
            DavDeviceContactValue(DavDeviceContactValueType.INTEGER, value.toString())

        fun binaryDigest(size: Long, sha256: String): DavDeviceContactValue =
            DavDeviceContactValue(DavDeviceContactValueType.BINARY_SHA256, "$size:$sha256")
    }
}
