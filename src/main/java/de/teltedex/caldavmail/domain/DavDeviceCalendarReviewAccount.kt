/*
 * Review account for a binding generation; construction fails on blank key or rejected source.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarReviewAccount(
    val bindingId: String,
    val generation: Long,
    val source: DavDeviceSource,
    val accountKey: String,
) {
    init {
        require(accountKey.isNotBlank())
        source.validate()
    }
}
