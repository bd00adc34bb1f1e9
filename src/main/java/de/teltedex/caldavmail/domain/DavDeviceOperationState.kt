/*
 * States an operation can take, such as prepared, dispatching or confirmed.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceOperationState {
    PREPARED,
    DISPATCHING,
    CONFIRMED,
    NOT_APPLIED,
    SUSPENDED,
}
