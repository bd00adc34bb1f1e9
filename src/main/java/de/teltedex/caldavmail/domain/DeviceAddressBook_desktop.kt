/*
 * Both factories return null here, so this build has no device address book and no book
 * publishing.
 */
package de.teltedex.caldavmail.domain

fun defaultDeviceAddressBook(): DeviceAddressBook? = null
fun deviceBookPublishing(): DeviceBookPublishing? = null
