/*
 * Returns the desktop contact suggestion gateway and the desktop attachment picker.
 */
package de.teltedex.caldavmail.domain

fun platformContactSuggestionGateway(): ContactSuggestionGateway =
    DesktopContactSuggestionGateway

fun defaultCalendarAttachmentPicker(): CalendarAttachmentPicker =
    DesktopCalendarAttachmentPicker
