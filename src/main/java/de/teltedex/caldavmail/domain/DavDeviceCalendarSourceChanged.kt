/*
 * Signals that the bound calendar account changed after it was read.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarSourceChanged : IllegalStateException("Das Kalenderkonto wurde seit dem Abruf geändert.")
