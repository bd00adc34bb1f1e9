package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Delegates to synchronizeMigrationTarget with the same arguments.
 */
private suspend fun syncMigrationTarget(target: BookSelection, cloud: MorgaCloudController) {
    synchronizeMigrationTarget(target, cloud)
}
