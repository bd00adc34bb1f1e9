/*
 * Lists the two stop actions, KEEP and DELETE, with no attached data.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceStopAction {
    KEEP,
    DELETE,
}
