/*
 * Each call has the cloud controller synchronize the notes in this repository, packaged as a
 * suspend function.
 */
package de.teltedex.caldavmail.domain

internal class NotesRepositorySyncNotes(
    private val cloud: MorgaCloudController,
    private val repository: NotesRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        cloud.synchronizeNotes(repository)
    }
}
