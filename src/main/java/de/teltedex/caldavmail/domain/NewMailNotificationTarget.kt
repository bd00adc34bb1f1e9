/*
 * Groups an account key, mailbox id, UID and UID validity as one value.
 */
package de.teltedex.caldavmail.domain

data class NewMailNotificationTarget(
    val accountKey: String,
    val mailboxId: String,
    val uid: String,
    val uidValidity: Long
)
