/*
 * Lists the kinds of contact value, each checked differently by DavDeviceContactValue.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactValueType {
    NULL,
    TEXT,
    INTEGER,
    REAL,
    BINARY,
    BINARY_SHA256,
}
