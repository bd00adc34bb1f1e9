/*
 * Holds a device calendar chosen for removal with a copy of its provider row; validate throws
 * unless the address, account type and row still match.
 */
package de.teltedex.caldavmail.domain

/** A device calendar row loaded for removal, with the provider snapshot it was read from. */
class DeviceCalendarRemovalTarget(
    val calendar: CalendarCollection,
    val accountName: String,
    val accountType: String,
    snapshot: Map<String, String>,
) {
    /**
     * Copied so that later changes to the caller's map cannot alter the row being checked.
     */
    internal val snapshot: Map<String, String> = snapshot.toMap()

    val managedByAccount: Boolean
        get() = accountType != "LOCAL"

    internal fun validate() {
        val address = requireNotNull(deviceCalendarAddress(calendar.url))
        require(!isMorgaDavCalendarType(accountType) && calendar.sourceType == accountType)
        // A missing account_name entry matches an empty accountName.
        require(
            snapshot["_id"] == address.calendarId.toString() &&
                snapshot["account_type"] == accountType &&
                snapshot["account_name"].orEmpty() == accountName,
        )
    }
}
