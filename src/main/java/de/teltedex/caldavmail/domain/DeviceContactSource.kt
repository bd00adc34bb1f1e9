/*
 * Describes one device contact source, with flags for creation and SIM storage.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactSource(
    val key: String,
    val label: String,
    val canCreate: Boolean = true,
    val isSim: Boolean = false,
)
