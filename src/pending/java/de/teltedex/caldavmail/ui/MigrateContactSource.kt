package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Assigns a device contact source to a CardDAV collection, then verifies the target before
 * publishing the choice.
 */
private suspend fun migrateContactSource(
  choice: MigrationChoice,
  cloud: MorgaCloudController,
  collection: String,
  allBooks: List<BookSelection>,
  device: DeviceAddressBook,
  migration: MutableState<MigrationChoice?>,
) {
  val (source, target) = choice
  checkAccount(cloud, target)
  // Falls back to the target's own repository when the cloud provides none.
  val repo = (contactOriginsRepository(cloud) ?: target.repository)
  repo.assignContactCardDavOrigin(source.deviceKey, source.key, source.source.label, collection)
  syncContactOriginsIfUnlocked(cloud, repo)
  // Ziel zuruecklesen und pruefen.
  verifyMigrationTarget(allBooks, cloud, device, source, target)
  // Set only after verification; if any earlier step throws, the state keeps its previous value.
  migration.value = choice
}
