package de.teltedex.caldavmail.domain

/** Why removing a device calendar was refused. */
enum class DeviceCalendarRemovalFailure { UNSUPPORTED, PERMISSION, CHANGED, REJECTED }

/** Carries the [reason] a device calendar could not be removed. */
class DeviceCalendarRemovalException(val reason: DeviceCalendarRemovalFailure) :
    IllegalStateException("Der Gerätekalender kann nicht entfernt werden.")
