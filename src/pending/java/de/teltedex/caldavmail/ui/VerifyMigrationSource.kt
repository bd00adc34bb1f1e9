package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun verifyMigrationSource(
    provider: DeviceAddressBook,
    source: ContactSourceChoice,
    entries: List<DeviceAddressContact>,
    target: BookSelection,
    previous: SourceAssignment,
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController?,
    device: DeviceAddressBook?
) {
    // Device checks run first, so their errors take precedence over the change check.
    verifyDevice(provider, source, target, previous, allBooks, cloud, device)
    // Compared as sets, so order and duplicate lookup keys do not count as changes.
    val current = entries.map { it.lookupKey }.toSet()
    val sourceKeys = provider.linkedSourceContacts(source.source).map { it.lookupKey }.toSet()
    // The source's contacts must not have changed since the migration was prepared.
    if (sourceKeys != current) error("contacts.migration_source_changed")
}
