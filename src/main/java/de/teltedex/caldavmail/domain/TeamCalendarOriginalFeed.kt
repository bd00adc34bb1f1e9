/*
 * Loads team calendar feeds and fills in their original-format details.
 * readRetainedTeamCalendarFeeds reads each owned hosted-DAV team calendar through a transport and
 * builds a feed from the snapshot's root record and metadata. It passes that feed to
 * hydrateTeamCalendarFeeds with a service bound to the snapshot's key epoch.
 * hydrateTeamCalendarFeeds then passes each feed through, checks it, or fills in its details. Both
 * functions call guard before and after their work and pass it on.
 */
package de.teltedex.caldavmail.domain

internal suspend fun hydrateTeamCalendarFeeds(service: MorgaCloudService, session: MorgaCloudSession, feeds: List<TeamCalendarFeed>, documents: CalendarOriginalDocuments, originalsEnabled: Boolean, guard: suspend () -> Unit): List<TeamCalendarFeed> {
	guard()
	val hydrated = feeds.map { feed ->
		require(feed.records.all { it.formatVersion in 1..2 })
		when {
			// Unverified or event-less feeds pass through untouched, even with format-2 records.
			feed.unverified || !feed.includesEvents -> feed
			feed.role == "busy" -> {
				require(feed.originalSource == null)
				// Decoded values are discarded, so the feed returns unchanged; a disabled
				// originals flag or a throwing decode aborts the call.
				feed.records.filter { it.formatVersion == 2 }.forEach {
					if (!originalsEnabled) throw IllegalStateException("Die Frei-/Belegtansicht benötigt das vollständige Kalenderformat.")
					decodeTeamOriginalBusy(it, feed.sourceId, feed.name, "")
				}
				feed
			}
			feed.originalSource != null -> {
				if (!originalsEnabled) throw IllegalStateException("Die Teamansicht benötigt das vollständige Kalenderformat.")
				TeamCalendarOriginals(service, session, feed.id, documents, guard).hydrateDetails(feed)
			}
			// Format-2 records need a source header to be hydrated.
			feed.records.any { it.formatVersion == 2 } -> throw IllegalArgumentException("Der Team-Originalquellenkopf fehlt.")
			else -> feed
		}
	}
	guard()
	return hydrated
}

internal suspend fun readRetainedTeamCalendarFeeds(service: MorgaCloudService, session: MorgaCloudSession, key: String, inventory: MorgaOwnedInventory, ids: List<String>?, selected: List<String>, documents: CalendarOriginalDocuments, originalsEnabled: Boolean, guard: suspend () -> Unit): List<TeamCalendarFeed> {
	require(session.accountPlan == "plus" && inventory.version == 1)
	guard()
	val result = mutableListOf<TeamCalendarFeed>()
	for (owned in inventory.collections.filter { it.kind == "calendar" && it.teamCalendarId != null && it.isHostedDavAvailable(session.accountPlan) }) {
		val teamId = requireNotNull(owned.teamCalendarId)
		// Null ids means every owned team calendar is read.
		if (ids != null && teamId !in ids) continue
		val transport = MorgaHostedDavTeamTransport(service, session, key, owned.id, owned.keyEpoch, teamId, guard)
		val snapshot = transport.read()
		// single throws if the root record is missing or appears twice.
		val root = snapshot.records.single { it.id == teamId }
		require(!root.deleted && root.formatVersion in 1..3)
		val source = requireNotNull(root.details)
		// Format 3 keeps the metadata in the snapshot, format 1 in the root record, format 2 in an encoded source header.
		val metadataText = when (root.formatVersion) {
			3 -> requireNotNull(snapshot.metadata?.details)
			1 -> source
			else -> CollectionFields.decode(source).also {
				// The header must have 6 fields, the tag first and this teamId second; field 2 is
				// the metadata text.
				require(it.size == 6 && it[0] == "team-calendar-original-source-v1" && it[1] == teamId)
			}[2]
		}
		val metadata = service.decodeTeamCalendarMetadata(metadataText)
		// Unselected calendars get no events and includesEvents false.
		val events = if (teamId in selected) snapshot.records.filter { it.id != teamId && !it.deleted }.map { TeamCalendarPayload(it.id, it.revision, requireNotNull(it.details), it.formatVersion) } else emptyList()
		// Only formats 2 and 3 keep the root details as originalSource.
		val feed = TeamCalendarFeed(teamId, "owner", metadata.name, false, events, ownerId = session.userId, shareTimeBuffers = snapshot.detailsBuffers ?: CalendarShareTimeBuffers(), separate = metadata.separate, sourceOrigin = metadata.sourceOrigin, originalSource = source.takeIf { root.formatVersion >= 2 }, includesEvents = teamId in selected, protectedMetadata = snapshot.metadata, revision = snapshot.revision)
		result += hydrateTeamCalendarFeeds(transport.files(snapshot.keyEpoch), session, listOf(feed), documents, originalsEnabled, guard)
	}
	guard()
	return result
}
