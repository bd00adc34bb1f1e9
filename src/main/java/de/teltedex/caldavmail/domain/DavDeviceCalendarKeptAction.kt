/*
 * Enumerates six kept actions, from leaving an item unchanged to a conflict.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceCalendarKeptAction { UNCHANGED, CHECKPOINT_ONLY, TO_DAV, TO_NATIVE, MERGE, CONFLICT }
