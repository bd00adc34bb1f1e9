package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SourceContactImport
import de.teltedex.caldavmail.domain.importContactSource

// Imports a linked contact source into the target book, reports the resulting counts
// and then syncs the target book.
internal suspend fun runSourceImport(
    device: DeviceAddressBook?,
    target: BookSelection,
    i18n: MorgaI18n,
    cloud: MorgaCloudController,
    status: MutableState<String>,
    link: ContactSourceLink,
    source: DeviceContactSource
) {
    // A null device fails here with IllegalStateException before anything is imported, so callers
    // must resolve the device book first.
    val counts = checkNotNull(device).importContactSource(
        source = source,
        repository = target.repository,
        link = link,
        // Server changes are only allowed while the saved session belongs to the book's scope.
        canAttemptServerMutation = { cloud.loadSavedSession()?.userId == target.repository.scope },
        onCreationConfirmed = { sync(cloud, target, i18n) }
    )
    // Categories missing from the result map are reported as 0, so every placeholder always gets a
    // number.
    setStatus(status, i18n.text("contacts.linked_source_result", mapOf(
        "imported" to (counts[SourceContactImport.IMPORTED] ?: 0),
        "matched" to (counts[SourceContactImport.MATCHED] ?: 0),
        "updated" to (counts[SourceContactImport.UPDATED] ?: 0),
        "conflicts" to (counts[SourceContactImport.CONFLICT] ?: 0),
        "exported" to (counts[SourceContactImport.EXPORTED] ?: 0),
        "created" to (counts[SourceContactImport.CREATED] ?: 0),
        "pending" to (counts[SourceContactImport.CREATION_UNCONFIRMED] ?: 0),
        "skipped" to (counts[SourceContactImport.SKIPPED] ?: 0)
    )))
    // Runs after every import, even if onCreationConfirmed never fired; when it did, the book is
    // synced twice.
    sync(cloud, target, i18n)
}
