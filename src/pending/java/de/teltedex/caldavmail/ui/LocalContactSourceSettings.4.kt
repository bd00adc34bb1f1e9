package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.importContactSource

// Links the device contact source of [choice] to [target] and replaces the earlier assignment.
private suspend fun addLink(
    cloud: MorgaCloudController,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warning: MutableState<Boolean>,
    choice: ContactSourceChoice,
    target: BookSelection,
    provider: DeviceAddressBook,
    bidirectional: Boolean = true,
    previous: SourceAssignment?,
) {
    val current = sourceAssignment(allBooks, choice)
    // Fails if the assignment changed since the caller read previous, so a stale choice never
    // overwrites it.
    if (current != previous)
        error("contacts.migration_source_changed")
    // Relinking to the same book changes nothing.
    if (previous?.target?.key == target.key) return
    val repository = target.repository
    // The earlier link is only carried over when the target stays in the same repository.
    val migratedLink =
        previous?.link?.takeIf { previous.target.repository === repository }
    // An unmigrated earlier link is removed before the new one is created.
    if (previous != null && migratedLink == null) unlink(cloud, previous)
    // Counted before the new link exists, so 1 means this link makes the book's second one, which
    // is when the warning is raised.
    val configuredCount = repository.configuredContactSourceLinks(target.book.id).size
    val link = repository.createContactSourceLink(
        target.book.id,
        choice.deviceKey,
        choice.key,
        choice.source.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional,
        migratedLink,
    )

    if (configuredCount == 1) warning.value = true
    // Auto-push is allowed only for the local scope or the signed-in user's repository.
    importContactSource(
        provider,
        choice.source,
        repository,
        link,
        canAutoPush = { repository.scope == "local" || cloud.loadSavedSession()?.userId == repository.scope },
        syncAccount = {
            if (target.book.synchronized) syncContactOriginsIfUnlocked(cloud, repository)
        },
    )
    if (!target.book.synchronized) return

    syncContactOriginsIfUnlocked(cloud, repository)
}
