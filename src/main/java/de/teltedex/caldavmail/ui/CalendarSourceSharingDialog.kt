/*
 * Shows a dialog that lets the user publish one calendar source and then manage who it is shared
 * with. A launched effect reads the saved session, the publication target and the
 * automatic-publication preference for the given id. All state is keyed on id, so switching id
 * resets it and reruns the load. While manage is true and a target exists, the composable hands
 * off to TeamCalendarSharingDialog. Otherwise an AlertDialog offers publishing now, postponing and
 * a switch for automatic publication, and busy blocks overlapping actions and dismissal. Both the
 * sharing dialog's createPublication callback and the publish button go through the local publish
 * function.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarPublicationTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import de.teltedex.caldavmail.domain.calendarPublicationSources
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun CalendarSourceSharingDialog(
    controller: MorgaCloudController,
    id: String,
    name: String,
    deviceScoped: Boolean,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    store: CalendarEventStore,
    gateway: DeviceCalendarGateway,
    includeDevice: Boolean,
    onInvite: ((String) -> Unit)?,
    onSharingChanged: () -> Unit,
    onClose: () -> Unit,
    prepareOnly: Boolean = false
) {
    // Coroutines launched from the button and switch handlers run in this scope and are cancelled
    // when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Calendars of the local Morga account carry this id prefix.
    val morgaCalendar = id.startsWith("@morga.local\u001f")
    // Each piece of state is remembered per id, so opening the dialog for another calendar starts
    // from fresh values instead of carrying over the previous calendar's.
    var target by remember(id) {
        mutableStateOf<CalendarPublicationTarget?>(null)
    }
    var accountId by remember(id) {
        mutableStateOf<String?>(null)
    }
    var automatic by remember(id) { mutableStateOf(false) }
    var busy by remember(id) { mutableStateOf(false) }
    var manage by remember(id) { mutableStateOf(false) }
    var hasPublication by remember(id) { mutableStateOf(false) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // Without a saved session the effect returns early and leaves accountId and target null, which
    // the body shows as a sign-in prompt with no publish button.
    LaunchedEffect(id) {
        try {
            val session = controller.loadSavedSession()
                ?: return@LaunchedEffect
            accountId = session.userId
            target = controller.calendarPublicationTarget(id, deviceScoped)
            automatic = calendarPublicationPreferences.enabled(
                session.userId
            ).contains(id)
            // A missing target counts as not published.
            hasPublication = target?.isPublished() ?: false
            // In prepare-only mode manage stays false, so the user always sees the publish dialog
            // first; otherwise the sharing dialog takes over once a target exists.
            manage = !prepareOnly
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            error = safeUiError(problem)
        }
    }

    // Uploads the calendar source's events into the publication target.
    suspend fun publish(publication: CalendarPublicationTarget?) {
        // Sources are built only for this id; if none matches, publishing stops with an exception
        // that the callers turn into an error message.
        val sources = calendarPublicationSources(
            accounts, reader, store, gateway, includeDevice,
            setOf(id)
        )
        val source = sources.firstOrNull {
            it.id == id
        } ?: throw IllegalStateException("Kalenderquelle nicht verfügbar.")
        // The source's loadSnapshot is handed over as a function reference rather than called
        // here.
        val createdPublication = controller
            .publishExistingCalendar(
                id,
                name,
                deviceScoped,
                source.separate,
                source::loadSnapshot
            )
        // check throws IllegalStateException when the created publication's calendar id differs
        // from the target id loaded earlier, so hasPublication is not set for a mismatched result.
        check(createdPublication.calendarId == publication?.id)
        // For device-scoped sources the automatic-publication preference is switched on;
        // requireNotNull throws if no session id was loaded.
        if (deviceScoped) {
            calendarPublicationPreferences.set(
                requireNotNull(accountId),
                id,
                true
            )
        }
        // Setting this lets the dismiss button and the sharing dialog's management options treat
        // the calendar as published from now on.
        hasPublication = true
        onSharingChanged()
    }

    // Copied to a local val because a delegated state property cannot be smart-cast to non-null.
    val publication = target
    if (manage && publication != null) {
        TeamCalendarSharingDialog(
            controller = controller,
            calendar = TeamCalendarSummary(
                publication.id,
                name,
                false,
                "publication"
            ),
            onSharedChanged = { onSharingChanged() },
            onInviteUnregisteredContact = onInvite,
            onDismiss = onClose,
            onOpenPublicationSettings = ({ manage = false }).takeIf {
                hasPublication && !morgaCalendar
            },
            canManageSharing = hasPublication,
            publication = true,
            createPublication = {
                publish(publication)
            },
        )
        // Returning here keeps the AlertDialog from being composed alongside the sharing dialog.
        return
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            if (publication != null) TextButton(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            // After publishing, prepare-only callers just close; otherwise the
                            // target is read again and the view switches to sharing management.
                            publish(publication)
                            if (prepareOnly) {
                                onClose()
                            } else {
                                target = controller.calendarPublicationTarget(id, deviceScoped)
                                manage = true
                            }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (problem: Exception) {
                            error = safeUiError(problem)
                        } finally {
                            // finally clears busy on success, failure and cancellation alike,
                            // which re-enables the buttons.
                            busy = false
                        }
                    }
                },
                enabled = !busy
            ) {
                Text(
                    tr(
                        when {
                            // busy is checked first, so the label shows progress in prepare-only
                            // mode too.
                            busy -> "team_calendar.publishing"
                            prepareOnly -> "team_calendar.provide"
                            else -> "team_calendar.publish_now"
                        }
                    )
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (hasPublication && !prepareOnly) manage = true
                    else onClose()
                },
                enabled = !busy
            ) {
                // The later button returns to sharing management when a publication already exists
                // and the dialog is not prepare-only, and closes the dialog otherwise.
                Text(tr("team_calendar.publication_later"))
            }
        },
        title = {
            Text(tr("team_calendar.sharing_title", "name" to name))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    when {
                        // accountId is null both while the session is still loading and when none
                        // is saved, so the sign-in text appears in either case unless an error was
                        // recorded.
                        accountId == null && error == null ->
                            tr("team_calendar.sign_in")
                        else -> tr("team_calendar.publication_window")
                    }
                )
                // The automatic-publication switch is offered only once a publication target is
                // known.
                if (publication != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            tr("team_calendar.publication_automatic"),
                            modifier = Modifier.weight(1f)
                        )
                        // A null accountId makes the toggle a no-op. The switch state changes only
                        // after the preference write succeeds, so a failed write leaves it showing
                        // the stored value.
                        Switch(
                            checked = automatic,
                            enabled = !busy,
                            onCheckedChange = { enabled ->
                                val scopedAccount = accountId
                                    ?: return@Switch
                                busy = true
                                scope.launch {
                                    try {
                                        calendarPublicationPreferences
                                            .set(
                                                scopedAccount,
                                                id,
                                                enabled
                                            )
                                        automatic = enabled
                                        error = null
                                    } catch (cancelled: CancellationException) {
                                        throw cancelled
                                    } catch (problem: Exception) {
                                        error = safeUiError(problem)
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                        )
                    }
                }
                // Errors from loading, publishing and the switch share this one slot; a publish
                // attempt clears it first, and a successful switch write clears it afterwards.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    )
}
