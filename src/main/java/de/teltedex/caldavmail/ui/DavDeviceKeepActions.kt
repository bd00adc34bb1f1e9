/*
 * Bundles three independent boolean flags, compared by value as a data class.
 */
package de.teltedex.caldavmail.ui

data class DavDeviceKeepActions(
    val confirm: Boolean,
    val observe: Boolean,
    val cancel: Boolean,
)
