package de.teltedex.caldavmail.domain

class MorgaCloudController(private val service: MorgaCloudService) {
    /** Owned DAV inventory on the hosted server; the binding's guard runs once the inventory is loaded. */
    internal suspend fun hostedDavInventory(): MorgaOwnedInventory {
        // A locked vault is accepted here.
        val (session, guard) = hostedDavBinding(requireUnlockedVault = false)
        val inventory = service.ownedInventory(session)
        // If the guard throws, the loaded inventory is discarded rather than returned.
        guard()
        return inventory
    }
}
