package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * A null cloud is passed through unchanged.
 */
internal suspend fun syncMigrationTarget(target: BookSelection, cloud: MorgaCloudController?) =
    target.synchronize(cloud)
