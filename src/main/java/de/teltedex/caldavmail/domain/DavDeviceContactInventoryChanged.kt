/*
 * Thrown when the device address book changes while its full contents are being read.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactInventoryChanged : IllegalStateException(
    "Das Ger\u00e4teadressbuch wurde w\u00e4hrend der vollst\u00e4ndigen Inhaltsaufnahme ge\u00e4ndert."
)
