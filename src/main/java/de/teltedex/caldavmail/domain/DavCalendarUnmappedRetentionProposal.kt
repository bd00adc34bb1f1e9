/*
 * Bundles a calendar retention payload with its binding and both revisions, and revalidate reruns
 * the checkpoint given at construction.
 */
package de.teltedex.caldavmail.domain

class DavCalendarUnmappedRetentionProposal internal constructor(
    val binding: DavDeviceBinding,
    val payload: DavCalendarUnmappedRetention,
    val nativeRevision: String,
    val remoteRevision: String,
    private val checkpoint: suspend () -> Unit,
) {
    suspend fun revalidate() {
        checkpoint()
    }
    /**
     * Fixed text, so no field values are printed.
     */
    override fun toString(): String = "DavCalendarUnmappedRetentionProposal"
}
