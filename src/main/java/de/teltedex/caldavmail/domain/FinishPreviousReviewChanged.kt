/*
 * Invoking it always throws DavDeviceCalendarDirectionReviewChanged, so it never returns normally.
 */
package de.teltedex.caldavmail.domain

internal class FinishPreviousReviewChanged {
    suspend operator fun invoke() {
        throw DavDeviceCalendarDirectionReviewChanged()
    }
}
