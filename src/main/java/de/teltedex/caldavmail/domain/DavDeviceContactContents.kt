package de.teltedex.caldavmail.domain

/** Reads the local contact inventory for a binding. */
interface DavDeviceContactContents {
    /**
     * Returns the contact inventory read for the given binding.
     */
    suspend fun inventory(binding: DavDeviceBinding): DavDeviceContactInventory
}
