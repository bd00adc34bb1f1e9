/*
 * Immutable state for picking copy dates, with callbacks for toggling dates, confirming and
 * retrying.
 */
package de.teltedex.caldavmail.ui

/**
 * Equality compares the function fields by reference, so freshly created lambdas make otherwise
 * identical instances unequal.
 */
internal data class CalendarCopySelection(
    val dates: Set<String>,
    val savedDates: Set<String>,
    val selectedTimeLabel: String?,
    val targetName: String,
    val multiple: Boolean,
    val saving: Boolean,
    val canSave: Boolean,
    val error: String?,
    val followUpError: String?,
    val toggleDate: (String) -> Unit,
    val confirm: () -> Unit,
    val retryFollowUp: () -> Unit
)
