/*
 * Enumerates three modes, ECHO, TRACK and RETAIN_LATER, carrying no data.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactAckMode {
    ECHO,
    TRACK,
    RETAIN_LATER,
}
