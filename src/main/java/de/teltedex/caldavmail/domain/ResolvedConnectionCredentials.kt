/*
 * Carries the email address plus separate username and password pairs for mail and calendar.
 */
package de.teltedex.caldavmail.domain

data class ResolvedConnectionCredentials(
    val emailAddress: String,
    val mailUsername: String,
    val mailPassword: String,
    val calendarUsername: String,
    val calendarPassword: String,
)
