/*
 * Describes one folder action on an account; the delimiter defaults to slash.
 */
package de.teltedex.caldavmail.domain

data class MailFolderRequest(
  val accountKey: String,
  val action: MailFolderAction,
  val sourceId: String = "",
  val targetId: String = "",
  val delimiter: String = "/",
)
