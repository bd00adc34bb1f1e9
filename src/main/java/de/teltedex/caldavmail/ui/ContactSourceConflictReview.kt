/*
 * Builds and shows the review flow for contacts whose device or local copy and CardDAV copy
 * disagree. loadContactSourceConflicts collects targets for each repository from recovery reviews,
 * ordinary source conflicts and device conflicts, and drops any ordinary or device entry whose
 * contact already has a recovery review. ContactSourceConflictReview shows a button with the
 * count, opens a chooser when there is more than one target, and keeps the chosen target, a saving
 * flag and the last error as Compose state. ContactSourceConflictDialog shows the saved, device or
 * local, and CardDAV versions and reports the user's choice through callbacks. The review
 * composable then runs the matching suspend resolver and closes the dialog only if it succeeds.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBookSourceConflict
import de.teltedex.caldavmail.domain.ContactSourceConflictChanged
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.deviceConflicts
import de.teltedex.caldavmail.domain.deviceRecoveryReviews
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Groups selections by repository so sourceConflicts is queried once per repository. Only
 * conflicts whose book id matches a passed selection survive. For each repository the result lists
 * ordinary conflicts first, then recovery reviews, then device conflicts.
 */
suspend fun loadContactSourceConflicts(
    books: List<BookSelection>,
): List<ContactSourceConflictTarget> = books
    .groupBy { it.repository }
    .flatMap { (repository, selections) ->
        val selectionsById = selections.associateBy { it.book.id }
        // Each recovery review becomes a target whose id is the operation's entity key and whose
        // local side prefers the device proposal over the raw device card.
        val recovery = selections.flatMap { selection ->
            repository.deviceRecoveryReviews(selection.book).map {
                ContactSourceConflictTarget(
                    selection = selection,
                    conflict = AddressBookSourceConflict(
                        id = it.operation.entityKey,
                        local = it.deviceProposal ?: it.deviceCard,
                        remote = it.source,
                    ),
                    recovery = it,
                )
            }
        }
        // Pairs of selection key and contact id that already have a recovery review. For example,
        // if book A has a recovery for id x and sourceConflicts also reports x in A, only the
        // recovery target remains.
        val recoveryIds = recovery.map { it.selection.key to it.conflict.id }.toSet()
        // Conflicts for books outside the selections map to null and are removed by mapNotNull.
        val ordinary = repository.sourceConflicts()
            .mapNotNull { (bookId, conflict) ->
                selectionsById[bookId]?.let { selection ->
                    ContactSourceConflictTarget(selection, conflict)
                }
            }
            .filterNot { (it.selection.key to it.conflict.id) in recoveryIds }
        // Device conflicts are filtered against the same recovery keys before being appended.
        ordinary + recovery + selections.flatMap { selection ->
            repository.deviceConflicts(selection.book).map { review ->
                ContactSourceConflictTarget(
                    selection = selection,
                    conflict = AddressBookSourceConflict(
                        id = review.contactId,
                        local = review.deviceProposal ?: review.deviceCard,
                        remote = review.source,
                    ),
                    device = review,
                )
            }.filterNot { (it.selection.key to it.conflict.id) in recoveryIds }
        }
    }

/**
 * onResolve receives true to take the CardDAV version and false to keep the device or local one.
 * onResolveSaved defaults to a no-op and is used only for the keep-saved choice.
 */
@Composable
fun ContactSourceConflictReview(
    targets: List<ContactSourceConflictTarget>,
    busy: Boolean,
    onResolveSaved: suspend (ContactSourceConflictTarget) -> Unit = {},
    onResolve: suspend (ContactSourceConflictTarget, Boolean) -> Unit,
) {
    MorgaHostedDavConflictReview("addressbook")
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Recomputed only when targets or the i18n instance change, with one entry per distinct
    // selection key.
    val labels = remember(targets, i18n) {
        contactBookLabels(targets.map { it.selection }.distinctBy { it.key }, i18n)
    }
    // chooserOpen shows the list dialog and selected is the target whose detail dialog is open.
    // saving blocks new submissions while a resolver runs, and error holds the message of the last
    // failed attempt.
    var chooserOpen by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<ContactSourceConflictTarget?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    if (targets.isNotEmpty()) {
        // Disabled while the caller reports busy or while a resolve started here is still running.
        val reviewEnabled = !busy && !saving
        TextButton(
            onClick = remember(targets) {
                {
                    error = null
                    // A single target skips the chooser and opens its detail dialog directly. The
                    // error is cleared first so an earlier failure does not carry over.
                    if (targets.size == 1) {
                        selected = targets.single()
                    } else {
                        chooserOpen = true
                    }
                }
            },
            enabled = reviewEnabled,
        ) {
            Text(
                tr("contacts.source_conflicts_review", "count" to targets.size),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    if (chooserOpen) AlertDialog(
        onDismissRequest = { chooserOpen = false },
        title = {
            Text(tr("contacts.source_conflicts_review", "count" to targets.size))
        },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 460.dp),
            ) {
                // Keyed by target key so the lazy list keeps item identity when the list changes.
                items(
                    targets,
                    key = { it.key },
                ) { target ->
                    TextButton(
                        onClick = {
                            error = null
                            selected = target
                            chooserOpen = false
                        },
                    ) {
                        // Falls back to the contact id when there is no local card, and to the
                        // book name when no label exists.
                        Text(
                            (target.conflict.local?.displayName ?: target.conflict.id) + " \u00b7 " +
                                (labels[target.selection.key] ?: target.selection.book.name),
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = remember { { chooserOpen = false } }) {
                Text(tr("common.cancel"))
            }
        },
    )
    // Copied into a local val because the delegated state property cannot be smart cast.
    val target = selected
    if (target != null) {
        // The stored target is looked up by key in the latest list. It is stale if it has
        // disappeared or if its conflict, device review, recovery review or book source no longer
        // equals the fresh entry. A stale target stays open but cannot be resolved.
        val current = targets.find { it.key == target.key }
        val stale = current == null || current.conflict != target.conflict ||
            current.device != target.device || current.recovery != target.recovery ||
            current.selection.book.source != target.selection.book.source

        // A null choice resolves with the saved version instead of picking a side.
        fun submit(useRemote: Boolean?) {
            // Blocks double submission and blocks resolving data that changed since the dialog
            // opened.
            if (!busy && !saving && !stale) {
                // Set synchronously before launching, so a second tap handled right after this one
                // already sees it.
                saving = true
                error = null
                scope.launch {
                    try {
                        if (useRemote == null) {
                            onResolveSaved(target)
                        } else {
                            onResolve(target, useRemote)
                        }
                        // Cleared only after success, so on failure the dialog stays open and
                        // shows the error.
                        selected = null
                    } catch (error: CancellationException) {
                        throw error
                    } catch (failure: Exception) {
                        // ContactSourceConflictChanged gets the dedicated changed message. Any
                        // other exception is turned into text by contactSyncError.
                        error = if (failure is ContactSourceConflictChanged) {
                            i18n.text("contacts.source_conflict_changed")
                        } else {
                            contactSyncError(failure, i18n)
                        }
                    } finally {
                        // Runs after success, failure and cancellation, so the buttons are enabled
                        // again in every case.
                        saving = false
                    }
                }
            }
        }

        // Dismissal is ignored while saving, so the selection cannot be cleared in the middle of a
        // resolve.
        val closeReview = remember {
            {
                if (!saving) {
                    selected = null
                }
            }
        }
        // The keys cover the values submit captures, so the lambda is rebuilt whenever one of them
        // changes and never acts on an outdated busy or stale flag.
        val resolve = remember(busy, stale, scope, onResolveSaved, target, onResolve, i18n) {
            { useRemote: Boolean -> submit(useRemote) }
        }
        val bookLabel = labels[target.selection.key] ?: target.selection.book.name
        // Offered only for recovery reviews that have a saved version. Otherwise it stays null and
        // the dialog hides the keep-saved button.
        val resolveSaved = target.recovery?.takeIf { it.savedPresent }?.let {
            remember(busy, stale, scope, onResolveSaved, target, onResolve, i18n) {
                { submit(null) }
            }
        }
        ContactSourceConflictDialog(
            target = target,
            stale = stale,
            busy = busy || saving,
            error = error,
            onDismiss = closeReview,
            onChoose = resolve,
            bookLabel = bookLabel,
            onChooseSaved = resolveSaved,
        )
    }
}

/**
 * onChoose(false) keeps the device or local copy and onChoose(true) takes the CardDAV copy. Every
 * choice is disabled while the target is stale or busy.
 */
@Composable
fun ContactSourceConflictDialog(
    target: ContactSourceConflictTarget,
    stale: Boolean,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onChoose: (Boolean) -> Unit,
    bookLabel: String = target.selection.book.name,
    onChooseSaved: (() -> Unit)? = null,
) {
    val scroll = rememberScrollState()
    val recovery = target.recovery
    // True for device conflicts and for every recovery review, and it switches the wording from
    // local to device.
    val device = target.device != null || recovery != null
    // For recovery reviews, both the source and the native side must also be available before any
    // choice is enabled.
    val ready = !stale && !busy &&
        (recovery == null || recovery.sourceAvailable && recovery.nativeAvailable)
    // Without a recovery review, keeping the device copy is allowed for plain conflicts, for
    // deleted native contacts, or when a device proposal exists. With a recovery review, it also
    // needs a non-initial review and no missing native entry. It further needs either a writable
    // source or a proposal whose raw text equals the source vCard. For example, a live native
    // contact with no proposal gives false.
    val canKeepDevice = if (recovery == null) {
        target.device == null || target.device.native.deleted || target.device.deviceProposal != null
    } else {
        !recovery.initial && recovery.missingNative == null &&
            (recovery.native == null || recovery.native.deleted || recovery.deviceProposal != null) &&
            (recovery.sourceWritable || recovery.deviceProposal?.raw == recovery.source?.vcard)
    }
    // A stale target takes priority over a resolver error, which takes priority over the
    // unsupported-fields notice. That notice covers a live native contact without a proposal, the
    // same case that disables keep-device.
    val message = when {
        stale -> tr("contacts.source_conflict_changed")
        error != null -> error
        target.device != null && !target.device.native.deleted && target.device.deviceProposal == null ->
            tr("contacts.unsupported_device_fields")
        else -> null
    }
    // Scrolls to the top whenever the message changes to a non-null value, so it stays visible
    // above the contact details.
    LaunchedEffect(message) {
        if (message != null) {
            scroll.scrollTo(0)
        }
    }
    // Outside taps and back presses are ignored while busy. The Cancel button follows the same
    // rule through its enabled flag.
    val close = remember(busy, onDismiss) {
        {
            if (!busy) {
                onDismiss()
            }
        }
    }
    AlertDialog(
        onDismissRequest = close,
        title = {},
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (message != null) {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Text(
                    bookLabel,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = tr(if (recovery == null) "contacts.source_conflict" else "contacts.recovery_paused"),
                )
                if (recovery?.initial == true) {
                    Text(
                        text = tr("contacts.recovery_initial"),
                    )
                }
                // Shows the old and new href only when a non-empty previous href is recorded.
                if (!recovery?.previousHref.isNullOrEmpty()) {
                    Text(
                        "${recovery?.previousHref} \u2192 ${recovery?.href}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (recovery?.savedPresent == true) {
                    Text(
                        text = tr("contacts.saved_version"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // A saved version that is present but null is shown as a deleted contact.
                    val saved = recovery.saved
                    if (saved == null) {
                        Text(
                            text = tr("contacts.deleted_contact_version"),
                        )
                    } else {
                        Text(saved.displayName)
                        ContactProperties(saved)
                    }
                    HorizontalDivider()
                }
                Text(
                    text = tr(if (!device) "contacts.local_version" else "contacts.device_version"),
                    style = MaterialTheme.typography.titleSmall,
                )
                if (recovery != null && !recovery.nativeAvailable) {
                    Text(
                        text = tr("contacts.recovery_unavailable"),
                    )
                } else {
                    val local = target.conflict.local
                    if (local == null) {
                        // A recovery review without a native record gets the absent wording.
                        // Otherwise a null local card reads as deleted, worded for either local or
                        // device mode.
                        val messageKey = if (recovery != null && recovery.native == null) {
                            "contacts.version_absent"
                        } else if (!device) {
                            "contacts.deleted_version"
                        } else {
                            "contacts.deleted_contact_version"
                        }
                        Text(
                            text = tr(messageKey),
                        )
                    } else {
                        Text(local.displayName)
                        ContactProperties(local)
                    }
                }
                HorizontalDivider()
                Text(
                    text = tr("contacts.carddav_version"),
                    style = MaterialTheme.typography.titleSmall,
                )
                if (recovery != null && !recovery.sourceAvailable) {
                    Text(
                        text = tr("contacts.recovery_unavailable"),
                    )
                } else {
                    val remote = target.conflict.remote
                    if (remote == null) {
                        // For a recovery review, an empty mapping digest selects the absent
                        // wording instead of the deleted wording.
                        val messageKey = if (recovery != null && recovery.mappingDigest.isEmpty()) {
                            "contacts.version_absent"
                        } else if (!device) {
                            "contacts.deleted_version"
                        } else {
                            "contacts.deleted_contact_version"
                        }
                        Text(
                            text = tr(messageKey),
                        )
                    } else {
                        // The remote side holds raw vCard text, so it is parsed here before its
                        // name and properties are shown.
                        val parsed = VCardDocument(remote.vcard)
                        Text(parsed.displayName)
                        ContactProperties(parsed)
                    }
                }
            }
        },
        confirmButton = {
            Column {
                // Keep-saved requires the ready state and a non-initial review. It also requires
                // either a writable source or a saved raw text equal to the source vCard. A null
                // saved version passes that comparison only when the source is null too.
                if (onChooseSaved != null && recovery?.savedPresent == true) {
                    val savedVersion = recovery.saved
                    TextButton(
                        onClick = onChooseSaved,
                        enabled = ready && !recovery.initial && (
                            recovery.sourceWritable ||
                                savedVersion?.raw == recovery.source?.vcard
                            ),
                    ) {
                        Text(tr("contacts.keep_saved"))
                    }
                }
                // The click lambdas are remembered per onChoose so they are not recreated on every
                // recomposition.
                TextButton(
                    onClick = remember(onChoose) { { onChoose(false) } },
                    enabled = ready && canKeepDevice,
                ) {
                    Text(tr(if (device) "contacts.keep_device" else "contacts.keep_local"))
                }
                TextButton(
                    onClick = remember(onChoose) { { onChoose(true) } },
                    enabled = ready,
                ) {
                    Text(tr("contacts.use_carddav"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr("common.cancel"))
            }
        },
    )
}
