/*
 * Carries one resource's uri, revision, deleted flag, optional etag and optional Base64 content.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavRawResource(
    val uri: String,
    val revision: Long,
    val deleted: Boolean,
    val etag: String?,
    val resourceBase64: String?,
) {
    /**
     * Prints only revision and deleted, so uri, etag and content stay out of logs.
     */
    override fun toString(): String {
        return "MorgaDavRawResource(revision=$revision, deleted=$deleted, [redacted])"
    }
}
