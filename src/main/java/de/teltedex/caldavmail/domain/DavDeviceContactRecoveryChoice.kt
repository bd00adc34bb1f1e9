/*
 * Lists the three sources a recovered device contact can be taken from.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactRecoveryChoice { SAVED, DEVICE, SOURCE }
