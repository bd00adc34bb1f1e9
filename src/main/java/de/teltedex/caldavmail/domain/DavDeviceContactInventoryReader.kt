/*
 * Reads a binding's contact inventory from the default contact contents source.
 */
package de.teltedex.caldavmail.domain

internal suspend fun readDavDeviceContactInventory(binding: DavDeviceBinding): DavDeviceContactInventory =
    defaultDavDeviceContactContents().inventory(binding)
