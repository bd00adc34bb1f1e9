/*
 * Five boolean flags, each false unless set, grouped as one comparable value.
 */
package de.teltedex.caldavmail.ui

data class DavDeviceDirectionActions(
    val resume: Boolean = false,
    val retry: Boolean = false,
    val abort: Boolean = false,
    val rollback: Boolean = false,
    val unknown: Boolean = false,
)
