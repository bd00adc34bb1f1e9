/*
 * Signals that a DAV device binding changed meanwhile; only this module can create it.
 */
package de.teltedex.caldavmail.domain

class DavDeviceBindingChanged internal constructor() : IllegalStateException(
    "DAV-Gerätezuordnung wurde inzwischen geändert.",
)
