/*
 * Loads the stored cloud session and yields its user id, or null when load returns no session.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

internal class CloudUserIdLoader : suspend () -> String? {
    override suspend fun invoke(): String? =
        defaultMorgaCloudSessionStore().load()?.userId
}
