package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

/**
 * Yields null both when no cloud session is stored and when the stored session has no user id.
 */
private suspend fun loadCloudUserId() = defaultMorgaCloudSessionStore()
    .load()
    ?.userId
