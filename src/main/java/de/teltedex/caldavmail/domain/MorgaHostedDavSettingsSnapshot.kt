/*
 * Holds owned inventory, DAV access and a name map as one value.
 */
package de.teltedex.caldavmail.domain

data class MorgaHostedDavSettingsSnapshot(
    val inventory: MorgaOwnedInventory,
    val access: MorgaDavAccess,
    val names: Map<String, String>
)
