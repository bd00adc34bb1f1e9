package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.TeamCalendarGridCommit

/**
 * Bundles read state with refresh callbacks; refreshAndAwait suspends until refreshing completes.
 */
class TeamCalendarWorkspace(
    val read: TeamCalendarReadState,
    val refresh: () -> Unit,
    val refreshAndAwait: suspend () -> Unit,
    val applyGridCommit: (TeamCalendarGridCommit) -> Unit,
)
