/*
 * Resumes a switch whose operation is confirmed. It rechecks that the binding is still switching
 * at the given generation and runs the source checkpoint. It then confirms that the provider shows
 * the direction at the expected provider version. Finally it commits the pending direction and
 * recomputes calendar keeps.
 */
package de.teltedex.caldavmail.domain

suspend fun DavDeviceCalendarDirectionController.resumeConfirmedBinding(
    id: String,
    generation: Long,
    confirmed: DavDeviceOperation
): DavDeviceBinding {
    val expected = bindings.get(id) ?: throw DavDeviceBindingChanged()
    val confirmChanged =
        expected.phase !=
            DavDevicePhase.SWITCHING ||
            expected.generation != generation
    if (confirmChanged) throw DavDeviceBindingChanged()
    sourceCheckpoint(expected, confirmed)
    val after = contents.inventory(expected)
    val observed =
        davCalendarDirectionObserved(
            expected,
            confirmed,
            DavDeviceCalendarConfigurationState(after.calendar.values)
        )
    if (!observed ||
        beforeRevision(
            expected,
            confirmed,
            after
        ) != confirmed.expectedProviderVersion
    ) {
        throw DavDeviceCalendarDirectionReviewChanged()
    }
    // checkNotNull throws IllegalStateException when no pending direction remains.
    val revision = expected.revision + 1L
    val phase = davCalendarDirectionCompletionPhase(confirmed)
    val direction =
        checkNotNull(expected.pendingDirection)
    val update =
        expected.copy(
            direction = direction,
            phase = phase,
            revision = revision,
            pendingDirection = null,
        )
    // Calendar keeps are derived from both the old binding and the updated one, so the update is
    // built first.
    return bindings.replace(
        expected,
        update.copy(
            calendarKeeps =
                davCalendarKeepsAfterDirection(expected, update)
        )
    )
}
