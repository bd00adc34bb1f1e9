package de.teltedex.caldavmail.ui

/** Why linking a device collection failed. */
enum class DavCalendarLinkFailure { CONTACT_PERMISSION_DENIED }

/** A device link failure with its reason, raised by the device settings. */
class DavCalendarLinkException(message: String, val failure: DavCalendarLinkFailure) : Exception(message)
