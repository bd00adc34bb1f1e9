/*
 * Optional type label and a preferred flag for a transferred device entry.
 */
package de.teltedex.caldavmail.domain

data class DeviceTransferParameters(
    val type: String? = null,
    val preferred: Boolean = false,
)
