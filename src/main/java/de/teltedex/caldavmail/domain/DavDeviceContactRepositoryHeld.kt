package de.teltedex.caldavmail.domain

/**
 * Signals that a repository claim is still pending on the device bridge.
 */
class DavDeviceContactRepositoryHeld : IllegalStateException("contacts.device_bridge_pending")
