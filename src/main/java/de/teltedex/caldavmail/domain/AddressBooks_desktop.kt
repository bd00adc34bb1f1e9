/*
 * Hands out one JvmAddressBookGateway instance, shared by every caller of this function.
 */
package de.teltedex.caldavmail.domain

private val addressBookGateway: AddressBookGateway = JvmAddressBookGateway()

internal fun defaultAddressBookGateway(): AddressBookGateway =
    addressBookGateway
