package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

// Scrollable body of the actor conflict controls: the error, the stale and help texts,
// then the local and remote versions of the contact, calendar and team conflicts.
@Composable
private fun HostedDavActorConflictContent(scroll: ScrollState, stale: Boolean, moved: Boolean, collision: Boolean, error: MutableState<String?>, contact: MutableState<MorgaDavContactConflict?>, calendar: MutableState<MorgaDavCalendarConflict?>, team: MutableState<MorgaDavTeamConflict?>) {
    // Caps the height at 460 dp so long versions scroll inside the controls instead of growing
    // them.
    Column(Modifier.heightIn(max = 460.dp).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error.value?.let { value -> Text(value, color = MaterialTheme.colorScheme.error) }
        if (stale) Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
        // When both flags are set, moved wins over collision, so exactly one help text is shown.
        Text(tr(if (moved) "hosted_dav.moved_help" else if (collision) "hosted_dav.collision_help" else "hosted_dav.conflict_help"))
        Text(tr("contacts.local_version"), style = MaterialTheme.typography.titleSmall)
        // A selected conflict whose local side is null renders as the deleted version; with no
        // contact conflict selected, nothing is drawn here.
        contact.value?.let { selected -> selected.local?.let { local -> Text(local.displayName); ContactProperties(local) } ?: Text(tr("contacts.deleted_version")) }
        // Both versions use the conflict's one interpretation time zone, so the local and remote
        // times are read against the same zone.
        calendar.value?.let { conflict -> HostedDavCalendarVersion(conflict.local, conflict.interpretationTimeZone) }
        team.value?.let { conflict -> HostedDavCalendarVersion(conflict.local, conflict.interpretationTimeZone) }
        HorizontalDivider()
        Text(tr("hosted_dav.remote_version"), style = MaterialTheme.typography.titleSmall)
        contact.value?.let { selected -> selected.remote?.let { remote -> Text(remote.displayName); ContactProperties(remote) } ?: Text(tr("contacts.deleted_version")) }
        calendar.value?.let { conflict -> HostedDavCalendarVersion(conflict.remote, conflict.interpretationTimeZone) }
        team.value?.let { conflict -> HostedDavCalendarVersion(conflict.remote, conflict.interpretationTimeZone) }
    }
}
