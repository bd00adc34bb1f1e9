/*
 * Exception that signals a refused push and uses its reason key as the message.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarPushRejected(
    val reasonKey: String
) : IllegalStateException(reasonKey)
