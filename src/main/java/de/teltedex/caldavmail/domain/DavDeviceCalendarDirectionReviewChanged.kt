/*
 * Signals that re-read calendar state no longer matches the reviewed snapshot.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarDirectionReviewChanged :
    IllegalStateException("device.calendar.direction.review_changed")
