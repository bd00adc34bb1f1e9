/*
 * Decides whether an imported calendar goes to the cloud, and for which user. A non-blank session
 * id is preferred over the stored one.
 */
package de.teltedex.caldavmail.ui

internal suspend fun calendarImportCloudTarget(
    syncRequested: Boolean,
    accountPlan: String,
    sessionUserId: suspend () -> String?,
    storedUserId: suspend () -> String?,
    signInMessage: String,
): CalendarImportCloudTarget {
    if (syncRequested && accountPlan == "abo") {
        // A blank session id counts as missing and falls through to the stored id.
        sessionUserId()?.takeIf { it.isNotBlank() }?.let { uid ->
            return CalendarImportCloudTarget(enabled = true, userId = uid)
        }
    } else {
        // No sync request or a plan other than "abo" disables upload without reading either id.
        return CalendarImportCloudTarget(enabled = false, userId = null)
    }
    // If the stored id is missing too, error throws IllegalStateException with signInMessage.
    val uid = storedUserId()?.takeIf { it.isNotBlank() }
        ?: error(signInMessage)
    return CalendarImportCloudTarget(enabled = true, userId = uid)
}
