/*
 * Keeps the principal-identity lookup as a function value bound to
 * readDefaultDavCalendarPrincipal.
 */
package de.teltedex.caldavmail.domain

private val readIdentity: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
    ::readDefaultDavCalendarPrincipal
