package de.teltedex.caldavmail.domain

/**
 * Desktop implementations of the expect declarations for the editor's platform services.
 */
actual fun platformContactSuggestionGateway(): ContactSuggestionGateway =
    DesktopContactSuggestionGateway

actual fun defaultCalendarAttachmentPicker(): CalendarAttachmentPicker =
    DesktopCalendarAttachmentPicker
