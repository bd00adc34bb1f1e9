package de.teltedex.caldavmail.domain

/** Standardleser für den eigenen Principal, wie bei `DavDeviceCalendarPushReadPrincipal`. */
private val DavDeviceCalendarPushDeleteReadPrincipal:
    suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal
