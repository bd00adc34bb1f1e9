/*
 * Lists three choices for a contact photo: keep, replace or remove it.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactPhotoAction {
    KEEP,
    REPLACE,
    REMOVE,
}
