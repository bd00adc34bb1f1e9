package de.teltedex.caldavmail.domain

/** Standardleser für den eigenen Principal. */
private val DavDeviceCalendarPushReadPrincipal:
    suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal
