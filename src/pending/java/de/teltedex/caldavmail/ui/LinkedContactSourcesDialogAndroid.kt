/*
 * Shows a Compose dialog for one book selection. It lists that book's linked device contact
 * sources and lets the user change their direction, open them, convert them, or link and assign
 * new ones. All state lives in remembered mutableStateOf holders inside the composable. Coroutines
 * launched on Dispatchers.IO write to those holders, and the dialog recomposes from the new
 * values. Data comes from MorgaCloudController (links, blocked links, direction changes, new links
 * and CardDAV assignments) and from DeviceContactSourceAdapter (device address books, device
 * sources and intents); the device read takes the current links as input, so links are written
 * before sources are read. New links go through a choice list opened by the link or assign button,
 * and in assigning mode through a second confirmation dialog driven by originChoice; afterwards
 * blocked links, links and device sources are reread so the rows match the cloud.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.linkKey
import de.teltedex.caldavmail.domain.withDisplayLabels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dialog that lists the device contact sources linked to a book and lets the user change their
 * direction, open them, detect sources, and link or assign new ones. All cloud and device work
 * runs on Dispatchers.IO from the dialog's coroutine scope. Every such job sets busy while it
 * runs, which disables the buttons.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod", "LongParameterList")
internal fun LinkedContactSourcesDialog(
    target: BookSelection,
    cloud: MorgaCloudController,
    adapter: DeviceContactSourceAdapter,
    cardDavLinks: CardDavContactSourceLinkAdapter,
    i18n: MorgaI18n,
    onDismiss: () -> Unit,
) {
    // Jobs launched from this scope belong to the composition, so they are cancelled when the
    // dialog leaves it.
    val scope = rememberCoroutineScope()
    // Read here in the composable body because a CompositionLocal cannot be read from inside click
    // lambdas. The value is then captured by the open, contacts-app and settings handlers.
    val context = LocalContext.current
    // Holds the last list loaded from the cloud. It drives the per-link rows and is passed to
    // readContactSources, so the device read can match sources against existing links.
    val links = remember { mutableStateOf(emptyList<ContactSourceLink>()) }
    val cardDavChoices = remember { mutableStateOf<List<LinkedSourceChoice>>(emptyList()) }
    // Keyed by link id and replaced as a whole on every reread. A link whose id is absent counts
    // as not paused.
    val blockedLinks = remember { mutableStateOf(emptyMap<String, String>()) }
    // Stays null until the first device read finishes. The checks below use safe calls, so null
    // means "not read yet" and not "no sources".
    val deviceSources = remember { mutableStateOf<DeviceContactSources?>(null) }
    // Holds the direction for new links only. It is passed to addLinkedContactSource and
    // assignCardDavContactToDeviceLocalSource, including from the confirmation dialog. The link
    // button resets it to false.
    val bidirectional = remember { mutableStateOf(false) }
    // Switches the choice list between linking and assigning mode. The mode changes which sources
    // are filtered out, whether the direction toggle shows, and whether a source click goes
    // through the confirmation dialog.
    val assigning = remember { mutableStateOf(false) }
    // The choice list and its messages are computed only while this is true. Each finished link or
    // assign job sets it back to false.
    val choosing = remember { mutableStateOf(false) }
    // Read only in the source click handler. While it is false, a click in assigning mode stores
    // the source in originChoice instead of linking at once. Each finished job resets it to false.
    val linkAfterQuestion = remember { mutableStateOf(false) }
    // Non-null means the confirmation dialog at the end of this function is shown for that source.
    val originChoice = remember { mutableStateOf<DeviceContactSource?>(null) }
    // Starts true so the buttons are disabled and the progress bar shows before the first refresh
    // job has even started.
    val busy = remember { mutableStateOf(true) }
    // Shown in the error colour below the status. Each cloud or device job clears it when it
    // starts.
    val error = remember { mutableStateOf<String?>(null) }
    // Neutral message line. It also receives the failures of the open buttons, which run on the
    // main thread and never touch error.
    val status = remember { mutableStateOf<String?>(null) }

    // Returns at once; results arrive as state writes that recompose the dialog.
    fun refreshLinks() {
        scope.launch(Dispatchers.IO) {
            // Set inside the coroutine, so busy turns true only once the job actually runs on the
            // IO dispatcher.
            busy.value = true
            // Clears any earlier error. Status is not cleared here, so the last action's message
            // survives a refresh.
            error.value = null
            runCatching {
                // A null result stops this refresh early, leaving the CardDAV choices, blocked
                // links and device sources as they were, without an error.
                links.value = cloud.linkedContactSourcesFor(target) ?: return@runCatching
                // Runs only after links were loaded successfully.
                cardDavChoices.value = cardDavLinks.available(target)
                // The blocked-link check gets the current device address books from the adapter,
                // read on this IO thread.
                blockedLinks.value = cloud.blockedCardDavOriginLinks(
                    target,
                    adapter.listDeviceAddressBooks(),
                )
                // Read last because it takes links.value, which was just written above.
                deviceSources.value = adapter.readContactSources(links.value)
            }.onFailure {
                // Any exception from the block ends it at that step. Values already written stay,
                // and contactErrorMessage turns the throwable into a localised line.
                error.value = contactErrorMessage(it, i18n)
            }
            // Outside runCatching so a failed refresh still re-enables the controls.
            busy.value = false
        }
    }

    // Keyed on target, so choosing another book reloads links, choices and device sources.
    LaunchedEffect(target) {
        // refreshLinks launches into the remembered scope, not into this effect's own coroutine. A
        // change of target therefore starts a new refresh without cancelling one still running.
        refreshLinks()
    }
    // Null when the selection has no device address book. The detect, link and assign buttons are
    // then hidden.
    val device = DeviceAddressBook.fromSelection(target)
    // The outer dialog has only a close button. Both it and an outside tap call onDismiss, so the
    // caller decides when the dialog leaves the composition.
    AlertDialog(
        modifier = Modifier.testTag("linked-sources-dialog"),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("common.close")) }
        },
        title = { Text(tr("contacts.menu.linked_sources.title")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(tr("contacts.linked_source_help"))
                // Visible while any job holds busy, including the initial load.
                if (busy.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // withDisplayLabels pairs each link with the label to show, and the pair is
                // destructured here. Each link produces a title, optional hints, a direction
                // switch and a row of buttons.
                links.value.withDisplayLabels().forEach { (link, label) ->
                    val available = deviceSources.value?.sourceFor(link)
                    // Maps a link id to the name of the book that pauses it. While paused, the
                    // direction switch and the open-selected button are disabled.
                    val blockedBy = blockedLinks.value[link.id]
                    // The label comes from withDisplayLabels, not from the device source, so it
                    // shows even before any device read.
                    Text(label, style = MaterialTheme.typography.titleSmall)
                    if (blockedBy != null) {
                        Text(
                            tr("contacts.carddav_origin_paused", "book" to blockedBy),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // SIM sources get a note about which fields transfer.
                    if (available?.isSim() == true) {
                        Text(
                            tr("contacts.transfer_sim_fields"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Availability hints appear only after the device sources have been read at
                    // least once.
                    deviceSources.value?.let { deviceContactSources ->
                        deviceContactSources.availability(link)?.messageKey()?.let { key ->
                            Text(
                                tr(key),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // This switch shows link.bidirectional as stored in the cloud, not the local
                    // bidirectional state, which is only for new links.
                    ContactSourceDirection(
                        bidirectional = link.bidirectional,
                        enabled = !busy.value && blockedBy == null,
                        onChange = { value ->
                            scope.launch(Dispatchers.IO) {
                                // The same busy, error and status reset opens every IO job below,
                                // so messages from an earlier action disappear when a new one
                                // starts.
                                busy.value = true
                                error.value = null
                                status.value = null
                                runCatching {
                                    // A null result returns from the first block, so no direction
                                    // message is set; the reread below still runs.
                                    cloud.setLinkedContactSourceDirection(
                                        target = target,
                                        link = link,
                                        enabled = value,
                                    )
                                        ?: return@runCatching
                                    // Reached only when setLinkedContactSourceDirection returned
                                    // non-null.
                                    status.value = if (value) {
                                        // A status message is set only after the cloud call
                                        // returned without throwing and without null.
                                        i18n.t("contacts.linked_source_direction_on")
                                    } else {
                                        i18n.t("contacts.linked_source_direction_off")
                                    }
                                }.onFailure {
                                    // An exception skips the status message and shows the error,
                                    // then control moves on to the reread.
                                    error.value = contactErrorMessage(it, i18n)
                                }
                                // Runs whether or not the direction change succeeded, so the
                                // blocked state and links are reread from the cloud.
                                runCatching {
                                    // Unlike refreshLinks, this reread leaves device sources
                                    // untouched, so availability hints keep their last values.
                                    cardDavChoices.value = cardDavLinks.available(target)
                                    blockedLinks.value = cloud.blockedCardDavOriginLinks(
                                        target,
                                        adapter.listDeviceAddressBooks(),
                                    )
                                    // A null result keeps the previous links. Blocked links were
                                    // already replaced, so the two can come from different reads.
                                    links.value = cloud.linkedContactSourcesFor(target)
                                        ?: return@runCatching
                                }.onFailure {
                                    // An error from the reread replaces any error from the
                                    // direction change above.
                                    error.value = contactErrorMessage(it, i18n)
                                }
                                // Runs after both blocks, whatever they returned.
                                busy.value = false
                            }
                        },
                    )
                    // Actions for this one linked source, laid out side by side.
                    Row {
                        // Needs a detected device source for this link and no pause.
                        TextButton(
                            enabled = !busy.value && available != null && blockedBy == null,
                            onClick = {
                                val findDevice = adapter.findDevice(context, link, available)
                                if (findDevice == null) {
                                    // Without a found device no intent is built, and the user only
                                    // sees a status line.
                                    status.value = i18n.t("contacts.linked_source_open_unavailable")
                                } else {
                                    // First tries the preferred contact app with a content intent
                                    // on its URI. If starting it throws, the account-specific
                                    // intent is tried. A final failure goes to status, not error.
                                    runCatching {
                                        // The preferred app is looked up by the found device's
                                        // type.
                                        val uri = adapter.preferredContactAppUri(type = findDevice.type)
                                        // The URI is put on the intent before starting it, so the
                                        // app opens on that content.
                                        val intent = adapter.contactContentIntent()
                                        intent.data = uri
                                        // startActivity throws when no activity can handle the
                                        // intent, which moves control to the fallback below.
                                        context.startActivity(intent)
                                    }.recoverCatching {
                                        // The fallback passes the found device and its type as the
                                        // account type, and starts the intent it builds.
                                        adapter.openContactAppIntent(
                                            device = findDevice,
                                            accountType = findDevice.type,
                                        ).also(context::startActivity)
                                    }.onFailure {
                                        // Reached only when the fallback failed as well. The
                                        // message goes to status, and busy is not involved because
                                        // this runs on the main thread.
                                        status.value = contactErrorMessage(it, i18n)
                                    }.getOrNull() ?: Unit
                                }
                            },
                        ) {
                            Text(
                                tr("contacts.linked_source_open_selected"),
                            )
                        }
                        // Unlike the open-selected button, this one needs neither a detected
                        // source nor an unpaused link.
                        TextButton(
                            enabled = !busy.value,
                            onClick = {
                                runCatching {
                                    // A failure to open the contacts app is shown as a status
                                    // line, not as an error.
                                    adapter.contactsAppIntent().also(context::startActivity)
                                }.onFailure {
                                    // Same handling as above: the launch failure becomes a status
                                    // line.
                                    status.value = contactErrorMessage(it, i18n)
                                }.getOrNull() ?: Unit
                            },
                        ) {
                            Text(
                                tr("contacts.device_open"),
                            )
                        }
                        // Converting applies only to sources held by an external account. It goes
                        // through the confirmation dialog with linkAfterQuestion cleared.
                        if (available?.hasExternalAccount == true) {
                            // This only stores the source. The confirmation dialog below does the
                            // work once a deviceKey is known, with assigning left as it was.
                            TextButton(
                                enabled = !busy.value,
                                onClick = {
                                    linkAfterQuestion.value = false
                                    originChoice.value = available
                                },
                            ) {
                                Text(
                                    tr("contacts.menu.convert.action"),
                                )
                            }
                        }
                    }
                }
                // Three separate blocks share this null check, one per button.
                if (device != null) {
                    // Only an explicit false asks for permission. Before any read, deviceSources
                    // is null and the button offers detection.
                    val needsPermission = deviceSources.value?.hasReadPermission == false
                    // The label and action both follow needsPermission, which is recomputed on
                    // each recomposition after a read.
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            if (needsPermission) {
                                // Read permission is granted in the system settings, so no read is
                                // attempted on this path.
                                openAppSystemSettings(context)
                            } else {
                                // Detecting rereads the sources without opening the choice list.
                                choosing.value = false
                                // A detection job rereads device sources only; links and blocked
                                // links stay as they are.
                                scope.launch(Dispatchers.IO) {
                                    busy.value = true
                                    error.value = null
                                    status.value = null
                                    runCatching {
                                        // Passes the current links so the read can mark sources
                                        // that are already linked.
                                        deviceSources.value = adapter.readContactSources(links.value)
                                    }.onFailure {
                                        error.value = contactErrorMessage(it, i18n)
                                    }
                                    // With choosing false, the fresh sources update only the hints
                                    // in the rows above.
                                    busy.value = false
                                }
                            }
                        },
                    ) {
                        Text(
                            tr(
                                if (needsPermission) {
                                    "contacts.linked_source_grant_permission"
                                } else {
                                    "contacts.linked_source_detect"
                                },
                            ),
                        )
                    }
                }
                // Linking starts a fresh choice: it leaves assigning mode and resets the direction
                // to one-way before rereading the sources.
                if (device != null) {
                    // choosing is set before the read starts. The "no choices" message waits for
                    // busy to turn false, so it does not flash while the read runs.
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            assigning.value = false
                            bidirectional.value = false
                            choosing.value = true
                            status.value = null
                            scope.launch(Dispatchers.IO) {
                                busy.value = true
                                error.value = null
                                status.value = null
                                runCatching {
                                    // A failed read leaves the previous deviceSources in place, so
                                    // the list may show older sources together with the error.
                                    deviceSources.value = adapter.readContactSources(links.value)
                                }.onFailure {
                                    error.value = contactErrorMessage(it, i18n)
                                }
                                // Once busy is false the choice list and its messages below render
                                // from the new sources.
                                busy.value = false
                            }
                        },
                        content = {
                            Text(
                                tr("contacts.linked_source_link_device"),
                            )
                        },
                    )
                }
                // Opens the same choice list as the link button, but without touching
                // bidirectional.
                if (device != null) {
                    // Assigning keeps whatever direction was chosen last. The toggle at the choice
                    // list is hidden in this mode.
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            assigning.value = true
                            choosing.value = true
                            status.value = null
                            scope.launch(Dispatchers.IO) {
                                busy.value = true
                                error.value = null
                                status.value = null
                                runCatching {
                                    // Same device read as the detect and link buttons, with the
                                    // current links.
                                    deviceSources.value = adapter.readContactSources(links.value)
                                }.onFailure {
                                    error.value = contactErrorMessage(it, i18n)
                                }
                                busy.value = false
                            }
                        },
                        content = {
                            Text(
                                tr("contacts.linked_source_assign_carddav"),
                            )
                        },
                    )
                }
                // Taken from the last device read. Null hides all choice buttons and, while
                // choosing, shows the unavailable message.
                val deviceKey = deviceSources.value?.deviceKey
                // Assigning offers only sources without an external account; linking hides sources already linked.
                val choices: List<DeviceContactSource> = if (choosing.value && deviceKey != null) {
                    // filterNot drops a source when the block returns true. For example, in
                    // assigning mode a source without an external account gives true and is
                    // dropped, while one with an account gives false and stays.
                    deviceSources.value?.sources.orEmpty().filterNot { source ->
                        if (assigning.value) {
                            !source.hasExternalAccount
                        } else {
                            // A source is dropped when any existing link belongs to the same
                            // device key and to the key linkKey builds for that source. An empty
                            // links list keeps every source.
                            links.value.any {
                                it.belongsTo(
                                    deviceKey,
                                    linkKey(source, deviceKey),
                                )
                            }
                        }
                    }
                } else {
                    // A closed list or a missing deviceKey yields no choice buttons.
                    emptyList()
                }
                // The direction toggle for new links is offered only when linking and only when
                // there is something to pick.
                if (choices.isNotEmpty() && !assigning.value) {
                    // Changing this toggle only writes local state. Nothing reaches the cloud
                    // until a source is picked.
                    ContactSourceDirection(
                        bidirectional = bidirectional.value,
                        enabled = !busy.value,
                        onChange = { bidirectional.value = it },
                    )
                }
                if (deviceKey != null) {
                    // Each remaining source becomes a button, and a blank label falls back to the
                    // phone storage text.
                    choices.forEach { source ->
                        val label = source.label.ifBlank { tr("contacts.phone_storage") }
                        // The button captures the deviceKey read during this composition, so the
                        // job uses the key that was current when the list was drawn.
                        TextButton(
                            enabled = !busy.value,
                            onClick = {
                                val shouldAssign = assigning.value
                                if (shouldAssign && !linkAfterQuestion.value) {
                                    // In assigning mode, as long as linkAfterQuestion is false,
                                    // the click only opens the confirmation dialog and returns
                                    // without launching a job.
                                    originChoice.value = source
                                    return@TextButton
                                }
                                scope.launch(Dispatchers.IO) {
                                    // From here on, the choice list stays open until the job
                                    // resets choosing at its end.
                                    busy.value = true
                                    error.value = null
                                    status.value = null
                                    runCatching {
                                        // Uses shouldAssign, read at click time, rather than
                                        // assigning.value, which this same job resets later.
                                        if (shouldAssign) {
                                            // The CardDAV choices are fetched fresh for this job
                                            // instead of taken from cardDavChoices.
                                            val cardDavChoice = cardDavLinks.available(target)
                                            // A source with an external account, or a target with
                                            // no CardDAV choice, gets a plain link. One choice is
                                            // used directly. With several, choose picks one, and
                                            // null cancels the assignment.
                                            if (source.hasExternalAccount || cardDavChoice.isEmpty()) {
                                                // A null result returns from the block early,
                                                // leaving status null so the generic "added" message
                                                // is set below.
                                                cloud.addLinkedContactSource(
                                                    target = target,
                                                    deviceKey = deviceKey,
                                                    source = source,
                                                    bidirectional = bidirectional.value,
                                                )
                                                    ?: return@runCatching
                                            } else if (cardDavChoice.size == 1) {
                                                // With exactly one CardDAV choice there is no
                                                // picker. The returned flag picks between the tagged
                                                // and not-tagged messages.
                                                val tagged = cloud.assignCardDavContactToDeviceLocalSource(
                                                    target = target,
                                                    deviceKey = deviceKey,
                                                    source = source,
                                                    card = cardDavChoice.first(),
                                                    bidirectional = bidirectional.value,
                                                )
                                                status.value = i18n.t(
                                                    if (tagged) {
                                                        "contacts.convert_tagged"
                                                    } else {
                                                        "contacts.convert_not_tagged"
                                                    },
                                                )
                                            } else {
                                                // cardDavLinks.choose returning null cancels the
                                                // assignment before the cloud call, and the job
                                                // still rereads the lists.
                                                val tagged = cloud.assignCardDavContactToDeviceLocalSource(
                                                    target = target,
                                                    deviceKey = deviceKey,
                                                    source = source,
                                                    card = cardDavLinks.choose(
                                                        target,
                                                        cardDavChoice,
                                                    ) ?: return@runCatching,
                                                    bidirectional = bidirectional.value,
                                                )
                                                status.value = i18n.t(
                                                    if (tagged) {
                                                        "contacts.convert_tagged"
                                                    } else {
                                                        "contacts.convert_not_tagged"
                                                    },
                                                )
                                            }
                                        } else {
                                            // Linking mode adds the source as a plain link with
                                            // the direction from the toggle.
                                            cloud.addLinkedContactSource(
                                                target = target,
                                                deviceKey = deviceKey,
                                                source = source,
                                                bidirectional = bidirectional.value,
                                            )
                                                ?: return@runCatching
                                        }
                                    }.onFailure {
                                        // The rereads below run outside runCatching, after this
                                        // handler.
                                        error.value = contactErrorMessage(it, i18n)
                                    }
                                    // The lists are reread after both success and failure, so the
                                    // dialog shows the cloud's current state.
                                    blockedLinks.value = cloud.blockedCardDavOriginLinks(
                                        target,
                                        adapter.listDeviceAddressBooks(),
                                    )
                                    // Falls back to the current list when the cloud returns null,
                                    // so the rows do not empty out.
                                    links.value = cloud.linkedContactSourcesFor(target)
                                        ?: links.value
                                    // Reads with the new links so a freshly linked source drops
                                    // out of the linking choices.
                                    deviceSources.value = adapter.readContactSources(
                                        links.value,
                                    )
                                    // Keeps the tagged or not-tagged message from an assignment.
                                    // Otherwise it reports the link as added and mentions pulling
                                    // when importing is possible.
                                    if (status.value == null) {
                                        // canImportContactSources is nullable; null counts as no
                                        // import.
                                        if (cloud.canImportContactSources() == true) {
                                            // The text mentions pulling, because importing is
                                            // possible.
                                            status.value = i18n.t("contacts.linked_source_added_pull")
                                        } else {
                                            status.value = i18n.t("contacts.linked_source_added")
                                        }
                                    }
                                    // Closes the choice list and leaves assigning mode once the
                                    // work is done.
                                    choosing.value = false
                                    // These resets run even when the add or assign failed or was
                                    // cancelled.
                                    assigning.value = false
                                    linkAfterQuestion.value = false
                                    // Clearing originChoice closes a confirmation dialog that may
                                    // have opened while this job ran.
                                    originChoice.value = null
                                    // Cleared last, so the controls come back only after every
                                    // list has been reread.
                                    busy.value = false
                                }
                            },
                            content = {
                                Text(label)
                            },
                        )
                        // The same SIM note as in the linked rows, shown under the choice button.
                        if (source.isSim()) {
                            Text(
                                tr("contacts.transfer_sim_fields"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                when {
                    // Order matters: a missing read permission wins over a missing device key, and
                    // both win over the empty-list message.
                    choosing.value && deviceSources.value?.hasReadPermission == false -> {
                        // Shown only while the choice list is open. Outside it, the detect button
                        // already offers the permission request.
                        Text(tr("contacts.linked_source_permission"))
                    }

                    choosing.value && deviceKey == null -> {
                        // Reached when the read gave no deviceKey but permission was not refused.
                        Text(tr("contacts.linked_source_unavailable"))
                    }

                    // Waits until not busy, so "no choices" does not appear while the sources are
                    // still being read.
                    choosing.value && !busy.value && choices.isEmpty() -> {
                        // Shown when the filter left nothing, for example when every source in
                        // linking mode is already linked.
                        Text(tr("contacts.linked_source_no_choices"))
                    }
                }
                // The status line appears below the choices, after any list message.
                status.value?.let { Text(it) }
                // The error comes last, in the theme's error colour, and can show together with a
                // status.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
    // The confirmation dialog shows while originChoice is set. It is set by a source button in
    // assigning mode or by the convert button of a linked source. Nothing shows until the sources
    // have given a deviceKey.
    originChoice.value?.let { displaySource ->
        val deviceKey = deviceSources.value?.deviceKey ?: return@let
        // For example, label "Work" and account "a@b" give "Work • a@b". A blank label gives only
        // the account name.
        val name = displaySource
            .label
            .takeIf(String::isNotBlank)
            ?.let { "$it • " }
            .orEmpty() + displaySource.accountName
        // Composed next to the outer dialog. Cancelling or dismissing only clears originChoice,
        // and no cloud call is made.
        AlertDialog(
            onDismissRequest = { originChoice.value = null },
            title = { Text(tr("contacts.linked_source_assign_title")) },
            text = { Text(tr("contacts.linked_source_assign_message", "source" to name)) },
            dismissButton = {
                TextButton(
                    onClick = { originChoice.value = null },
                    content = {
                        Text(
                            tr("common.cancel"),
                        )
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val source = originChoice.value ?: return@TextButton
                        originChoice.value = null
                        scope.launch(Dispatchers.IO) {
                            // The job works on the source taken from originChoice at click time,
                            // because the state was cleared before the launch.
                            busy.value = true
                            error.value = null
                            status.value = null
                            runCatching {
                                // The CardDAV choices are fetched fresh for this confirmation.
                                val cardDavChoice = cardDavLinks.available(target)
                                // The convert button only offers sources with an external account,
                                // so those always reach addLinkedContactSource here. Only local
                                // sources can take a CardDAV card.
                                if (!source.hasExternalAccount && cardDavChoice.isNotEmpty()) {
                                    // A single choice is assigned without asking which card to
                                    // use.
                                    if (cardDavChoice.size == 1) {
                                        val tagged = cloud.assignCardDavContactToDeviceLocalSource(
                                            target = target,
                                            deviceKey = deviceKey,
                                            source = source,
                                            card = cardDavChoice.first(),
                                            bidirectional = bidirectional.value,
                                        )
                                        // The flag returned by the assignment selects the tagged
                                        // or not-tagged message, which keeps the generic message
                                        // below from replacing it.
                                        status.value = i18n.t(
                                            if (tagged) {
                                                "contacts.convert_tagged"
                                            } else {
                                                "contacts.convert_not_tagged"
                                            },
                                        )
                                    } else {
                                        // With several choices, choose picks the card. Null
                                        // returns early, skips the assignment and leaves status
                                        // null.
                                        val tagged = cloud.assignCardDavContactToDeviceLocalSource(
                                            target = target,
                                            deviceKey = deviceKey,
                                            source = source,
                                            card = cardDavLinks.choose(
                                                target,
                                                cardDavChoice,
                                            ) ?: return@runCatching,
                                            bidirectional = bidirectional.value,
                                        )
                                        status.value = i18n.t(
                                            if (tagged) {
                                                "contacts.convert_tagged"
                                            } else {
                                                "contacts.convert_not_tagged"
                                            },
                                        )
                                    }
                                } else {
                                    // A null result returns early, and the generic added message
                                    // is set below.
                                    cloud.addLinkedContactSource(
                                        target = target,
                                        deviceKey = deviceKey,
                                        source = source,
                                        bidirectional = bidirectional.value,
                                    ) ?: return@runCatching
                                }
                            }.onFailure {
                                // As in the choice list, the rereads after this run outside
                                // runCatching.
                                error.value = contactErrorMessage(it, i18n)
                            }
                            // Blocked links are reread first, then links, then device sources,
                            // which take the new links.
                            blockedLinks.value = cloud.blockedCardDavOriginLinks(
                                target,
                                adapter.listDeviceAddressBooks(),
                            )
                            // Keeps the current links if the cloud returns null.
                            links.value = cloud.linkedContactSourcesFor(target) ?: links.value
                            deviceSources.value = adapter.readContactSources(links.value)
                            // status is null when the block ended early or when it used
                            // addLinkedContactSource, so both cases get the generic added message.
                            if (status.value == null) {
                                // A null from canImportContactSources counts as no import and
                                // selects the plain added text.
                                status.value = i18n.t(
                                    if (cloud.canImportContactSources() == true) {
                                        "contacts.linked_source_added_pull"
                                    } else {
                                        "contacts.linked_source_added"
                                    },
                                )
                            }
                            // originChoice was already cleared when the dialog was confirmed, so
                            // only the remaining choice state is reset here.
                            choosing.value = false
                            // Leaves assigning mode, so the next list opened by the link button
                            // starts in linking mode.
                            assigning.value = false
                            linkAfterQuestion.value = false
                            // Re-enables every button of both dialogs.
                            busy.value = false
                        }
                    },
                    content = {
                        Text(
                            tr("contacts.linked_source_assign_confirm"),
                        )
                    },
                )
            },
        )
    }
}
