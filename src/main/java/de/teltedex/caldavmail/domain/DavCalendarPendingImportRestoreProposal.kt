/*
 * Carries the binding, operation, local kept frames and saved document for one pending import
 * restore; toString returns only the class name.
 */
package de.teltedex.caldavmail.domain

class DavCalendarPendingImportRestoreProposal(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val local: List<DavDeviceCalendarKeptFrame>,
    val saved: CalendarOriginalDocument,
) {
    override fun toString(): String = "DavCalendarPendingImportRestoreProposal"
}
