/*
 * Exposes readDefaultDavCalendarPrincipal as a suspend function value taking a draft and
 * collection.
 */
package de.teltedex.caldavmail.domain

internal val DavDeviceCalendarDirectionReviewPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
    ::readDefaultDavCalendarPrincipal
