/*
 * Holds stored calendar configuration values and checks them against what the setup derives for a
 * binding; allowedReminders must be exactly "1".
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarConfigurationState(
    val values: Map<String, String?>
) {
    fun matches(binding: DavDeviceBinding, setup: DavDeviceCalendarSetup): Boolean =
        values["ownerAccount"] == setup.owner(binding) &&
            values["maxReminders"] == setup.maxReminders.toString() &&
            values["allowedReminders"] == "1" &&
            values["calendar_access_level"] == setup.access(binding).toString() &&
            values["cal_sync2"] == setup.token(binding)
}
