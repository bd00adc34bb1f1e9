/*
 * Invoking it suspends and returns the list that currentDavDeviceContactBindings produces.
 */
package de.teltedex.caldavmail.domain

internal object CurrentDavDeviceContactBindingsRef {
    suspend operator fun invoke(): List<DavDeviceBinding> = currentDavDeviceContactBindings()
}
