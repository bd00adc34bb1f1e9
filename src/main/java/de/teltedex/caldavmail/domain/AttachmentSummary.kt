/*
 * Plain value holder for attachment metadata; it carries no bytes.
 */
package de.teltedex.caldavmail.domain

data class AttachmentSummary(
    val partId: String,
    val fileName: String,
    val mimeType: String,
    val size: Int,
    val inline: Boolean
)
