/*
 * Raised when a sync group arrives incomplete and a full re-fetch is needed.
 */
package de.teltedex.caldavmail.domain

class CollectionStreamReplayRequired : IllegalStateException("Unvollständige Sync-Gruppe; vollständiger Wiederabruf erforderlich.")
