/*
 * Signals a detached binding that must be explicitly reattached; only module code creates it.
 */
package de.teltedex.caldavmail.domain

class DavDeviceBindingDetached internal constructor() : IllegalStateException(
    "Diese Gerätezuordnung muss ausdrücklich wieder angebunden werden.",
)
