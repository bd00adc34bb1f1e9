/*
 * Holds the state accessors and actions behind a dialog that links device address books to contact
 * sources and remote address books. The small read/write helpers each wrap one MutableState, so
 * callers change dialog state through named functions. Most actions pass a lambda to perform,
 * along with the shared scope, busy, error, status, links, blockedLinks and cardDavChoices states.
 * The lambda calls the cloud controller or MorgaAndroidContactBridge, then refreshes deviceSources
 * and clears the assigning and choosing flags. sync and readSources suspend, so they must run
 * inside a coroutine.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.readDeviceContactSources
import kotlinx.coroutines.CoroutineScope

/**
 * Each accessor pair reads or replaces exactly one MutableState value. Compose recomposes whatever
 * read that state after a write.
 */
private fun readLinks(links: MutableState<List<ContactSourceLink>>): List<ContactSourceLink> {
    return links.value
}

private fun writeLinks(links: MutableState<List<ContactSourceLink>>, value: List<ContactSourceLink>) {
    links.value = value
}

internal fun readDeviceSources(deviceSources: MutableState<DeviceContactSources?>): DeviceContactSources? {
    return deviceSources.value
}

private fun writeDeviceSources(deviceSources: MutableState<DeviceContactSources?>, value: DeviceContactSources?) {
    deviceSources.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readChoosing(choosing: MutableState<Boolean>): Boolean {
    return choosing.value
}

internal fun writeChoosing(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

internal fun readAssigning(assigning: MutableState<Boolean>): Boolean {
    return assigning.value
}

internal fun writeAssigning(assigning: MutableState<Boolean>, value: Boolean) {
    assigning.value = value
}

private fun readBidirectional(bidirectional: MutableState<Boolean>): Boolean {
    return bidirectional.value
}

internal fun writeBidirectional(bidirectional: MutableState<Boolean>, value: Boolean) {
    bidirectional.value = value
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readStatus(status: MutableState<String?>): String? {
    return status.value
}

internal fun writeStatus(status: MutableState<String?>, value: String?) {
    status.value = value
}

private fun readOriginChoice(originChoice: MutableState<DeviceContactSource?>): DeviceContactSource? {
    return originChoice.value
}

internal fun writeOriginChoice(originChoice: MutableState<DeviceContactSource?>, value: DeviceContactSource?) {
    originChoice.value = value
}

internal fun readLinkAfterQuestion(linkAfterQuestion: MutableState<Boolean>): Boolean {
    return linkAfterQuestion.value
}

internal fun writeLinkAfterQuestion(linkAfterQuestion: MutableState<Boolean>, value: Boolean) {
    linkAfterQuestion.value = value
}

private fun readCardDavChoices(cardDavChoices: MutableState<List<ContactCardDavOrigin>>): List<ContactCardDavOrigin> {
    return cardDavChoices.value
}

private fun writeCardDavChoices(cardDavChoices: MutableState<List<ContactCardDavOrigin>>, value: List<ContactCardDavOrigin>) {
    cardDavChoices.value = value
}

private fun readBlockedLinks(blockedLinks: MutableState<Map<String, String>>): Map<String, String> {
    return blockedLinks.value
}

private fun writeBlockedLinks(blockedLinks: MutableState<Map<String, String>>, value: Map<String, String>) {
    blockedLinks.value = value
}

/**
 * Fails before any network work when the account has changed. A missing saved session yields a
 * null userId, so the check passes only if the repository scope is null as well. On success it
 * synchronizes the selected remote repository with the default local repository.
 */
internal suspend fun sync(cloud: MorgaCloudController, target: BookSelection, i18n: MorgaI18n) {
    // Refuse to sync when the signed-in account is not the one the address book belongs to.
    check(cloud.loadSavedSession()?.userId == target.repository.scope) {
        // The lambda is evaluated only when the check fails. check then throws
        // IllegalStateException carrying this translated text.
        i18n.text("contacts.exchange_account_changed")
    }
    val api = target.repository
    val localApi = defaultAddressBookRepository()
    // Argument order matters: the remote repository comes first and the device-local one second.
    cloud.synchronizeAddressBooks(api, localApi)
}

/**
 * Adapter that swaps argument order so callers can pass the translator first when turning a
 * failure into user-facing text.
 */
internal fun message(i18n: MorgaI18n, failure: Exception): String {
    return contactSyncError(failure, i18n)
}

/**
 * Reloads device contact sources into the state. It clears the state first, so readers see null
 * for the whole reload and not stale data.
 */
internal suspend fun readSources(deviceAddressBook: DeviceAddressBook?, deviceSources: MutableState<DeviceContactSources?>, requestPermission: Boolean = false) {
    writeDeviceSources(deviceSources, null)
    if (requestPermission) {
        // Permission is requested only when asked for and when a device address book exists. With
        // a null address book the call is skipped silently.
        deviceAddressBook?.requestPermission()
    }
    // The call uses plain dot syntax on a nullable receiver, so readDeviceContactSources must be
    // an extension on DeviceAddressBook?. A null address book still produces a result here.
    writeDeviceSources(deviceSources, deviceAddressBook.readDeviceContactSources())
}

/**
 * Links a device address book to the selected remote book, falling back to the link's own flags
 * when no target is chosen. For example, with target null and link.writable true, writable is true
 * and accountId, collectionUrl and the remote ids are all null.
 */
private fun linkDeviceSource(
    link: ContactSourceLink,
    device: DeviceAddressBook,
    deviceSources: MutableState<List<DeviceAddressBook>>,
    cloud: MorgaCloudController,
    target: BookSelection?,
    i18n: MorgaI18n?,
    status: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<List<ContactSourceLink>>,
    cardDavChoices: MutableState<Map<String, OwnCardDavAddressBookOption?>>,
) = perform(
    scope,
    busy,
    error,
    status,
    i18n,
    target,
    links,
    blockedLinks,
    cardDavChoices,
) {
    // A blank familyName becomes a null contactId instead of an empty string.
    cloud.linkDeviceAddressBook(
        deviceAddressBookId = link.deviceAddressBookId,
        contactId = device.familyName.ifBlank { null },
        contactDisplayName = device.displayName,
        accountId = target?.candidate?.accountId,
        collectionUrl = target?.candidate?.collectionUrl,
        remoteAddressBookId = target?.id,
        remoteAddressBookName = target?.displayName,
        writable = target?.writable ?: link.writable,
        preferred = target?.preferred ?: link.preferred,
        enabled = true,
    )
    // Re-enumerates all address books so the list reflects the new link.
    deviceSources.value = MorgaAndroidContactBridge.enumerateAddressBooks()
    // The hard-coded English text is used only when no translator is available.
    status.value = i18n?.tr("contacts.link_updated") ?: "Updated device address book link."
}
/**
 * Same link call as linkDeviceSource, but driven entirely by the target: its key becomes the
 * contactId and its flags are used without fallback. Unlike linkDeviceSource, it neither refreshes
 * deviceSources nor sets a status.
 */
private fun linkTargetSource(
    target: BookSelection,
    link: ContactSourceLink,
    cloud: MorgaCloudController,
    i18n: MorgaI18n?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<List<ContactSourceLink>>,
    cardDavChoices: MutableState<Map<String, OwnCardDavAddressBookOption?>>,
) = perform(
    scope,
    busy,
    error,
    status,
    i18n,
    target,
    links,
    blockedLinks,
    cardDavChoices,
) {
    cloud.linkDeviceAddressBook(
        deviceAddressBookId = link.deviceAddressBookId,
        contactId = target.key,
        contactDisplayName = target.displayName,
        accountId = target.candidate?.accountId,
        collectionUrl = target.candidate?.collectionUrl,
        remoteAddressBookId = target.id,
        remoteAddressBookName = target.displayName,
        writable = target.writable,
        preferred = target.preferred,
        enabled = true,
    )
}
/**
 * Records the chosen origin and clears the pending link-after question. It runs directly, not
 * through perform, so it never touches busy or error.
 */
private fun chooseOrigin(
    available: DeviceContactSource,
    linkAfterQuestion: MutableState<Boolean>,
    originChoice: MutableState<DeviceContactSource?>,
) {
    linkAfterQuestion.value = false
    originChoice.value = available
}
/**
 * Shares the busy/error handling of perform even when there is nothing to do. If permission is
 * still needed the lambda is empty; otherwise it reloads address books, passing the device's
 * accountId.
 */
private fun performWithPermission(
    needsPermission: Boolean,
    device: DeviceAddressBook,
    deviceSources: MutableState<List<DeviceAddressBook>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    i18n: MorgaI18n?,
    target: BookSelection?,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<List<ContactSourceLink>>,
    cardDavChoices: MutableState<Map<String, OwnCardDavAddressBookOption?>>,
) = perform(
    scope,
    busy,
    error,
    status,
    i18n,
    target,
    links,
    blockedLinks,
    cardDavChoices,
) {
    if (!needsPermission) {
        deviceSources.value = MorgaAndroidContactBridge.enumerateAddressBooks(device.accountId)
    }
}
@Composable
private fun RowScope.permissionButtonLabel(
    needsPermission: Boolean,
) {
    // The same button triggers either the permission request or a refresh, so only its label
    // changes with needsPermission.
    Text(tr(if (needsPermission) "contacts.linked_source_allow_access" else "contacts.refresh"))
}
/**
 * Links the device book using the current bidirectional choice, then closes the assign and choose
 * steps.
 */
private fun assignDevice(
    device: DeviceAddressBook,
    deviceSources: MutableState<List<DeviceAddressBook>>,
    bidirectional: MutableState<Boolean>,
    assigning: MutableState<ManageTarget?>,
    choosing: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    i18n: MorgaI18n?,
    target: BookSelection?,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<List<ContactSourceLink>>,
    cardDavChoices: MutableState<Map<String, OwnCardDavAddressBookOption?>>,
) = perform(
    scope,
    busy,
    error,
    status,
    i18n,
    target,
    links,
    blockedLinks,
    cardDavChoices,
) {
    // Throws IllegalStateException when no book is being assigned, so nothing is linked without an
    // active selection.
    checkNotNull(assigning.value) { "No active address book is selected." }
    MorgaAndroidContactBridge.linkAddressBook(device.id, bidirectional.value)
    deviceSources.value = MorgaAndroidContactBridge.enumerateAddressBooks()
    // These resets come after the link and the refresh. If either throws, the dialog keeps its
    // assigning and choosing state.
    assigning.value = null
    choosing.value = false
}
/**
 * Like assignDevice, but it only reloads the device's address books and leaves the choosing step.
 * It creates no link and keeps assigning set.
 */
private fun chooseDevice(
    device: DeviceAddressBook,
    deviceSources: MutableState<List<DeviceAddressBook>>,
    assigning: MutableState<ManageTarget?>,
    choosing: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    i18n: MorgaI18n?,
    target: BookSelection?,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<List<ContactSourceLink>>,
    cardDavChoices: MutableState<Map<String, OwnCardDavAddressBookOption?>>,
) = perform(
    scope,
    busy,
    error,
    status,
    i18n,
    target,
    links,
    blockedLinks,
    cardDavChoices,
) {
    checkNotNull(assigning.value) { "No active address book is selected." }
    deviceSources.value = MorgaAndroidContactBridge.enumerateAddressBooks(device.accountId)
    choosing.value = false
}
private fun setBidirectionalChecked(
    bidirectional: MutableState<Boolean>,
    checked: Boolean,
) {
    bidirectional.value = checked
}
/**
 * Dispatches on the selected key. The keys none, link_after and hide_after are reserved, and any
 * other key is treated as a contact source id.
 */
private fun selectSource(
    target: BookSelection?,
    key: String,
    cloud: MorgaCloudController,
    i18n: MorgaI18n?,
    device: DeviceAddressBook,
    deviceSources: MutableState<List<DeviceAddressBook>>,
    source: DeviceContactSource?,
    assigning: MutableState<ManageTarget?>,
    linkAfterQuestion: MutableState<Boolean>,
    originChoice: MutableState<DeviceContactSource?>,
    cardDavChoices: MutableState<Map<String, OwnCardDavAddressBookOption?>>,
    bidirectional: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    status: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<List<ContactSourceLink>>,
) = perform(
    scope,
    busy,
    error,
    status,
    i18n,
    target,
    links,
    blockedLinks,
    cardDavChoices,
) {
    when (key) {
        "none" -> {
            // Removes the link, refreshes the list and closes the assign flow, then reports the
            // removal.
            cloud.deleteDeviceAddressBookLink(device.id)
            deviceSources.value = MorgaAndroidContactBridge.enumerateAddressBooks()
            assigning.value = null
            choosing.value = false
            status.value = i18n?.tr("contacts.link_removed") ?: "Removed device address book link."
        }
        "link_after" -> {
            linkAfterQuestion.value = true
            // Here key is always link_after, so an empty map becomes {"link_after" to null}. An
            // existing entry under that key is replaced by null.
            cardDavChoices.value = cardDavChoices.value + (key to null)
            bidirectional.value = false
            choosing.value = false
        }
        "hide_after" -> {
            // Marks the device book hidden after unlinking instead of deleting the link now.
            cloud.setDeviceAddressBookHiddenAfterLink(device.id, true)
            deviceSources.value = MorgaAndroidContactBridge.enumerateAddressBooks()
            assigning.value = null
            choosing.value = false
            status.value = i18n?.tr("contacts.hidden_after_remove") ?: "Hidden device address book after removing it from Morga."
        }
        else -> {
            // Shadows the parameter with a non-null value. It throws with this message when a
            // source id was chosen but no source object was supplied.
            val source = checkNotNull(source) { "Choose a contact source." }
            // Only remote sources replace the device's link with one to the chosen source. Local
            // sources change nothing here.
            if (source.isRemote) {
                // The old link is deleted before the new one is created, so the device book ends
                // up with only the link to this source.
                cloud.deleteDeviceAddressBookLink(device.id)
                cloud.linkDeviceAddressBook(
                    deviceAddressBookId = device.id,
                    contactId = key,
                    contactDisplayName = device.displayName,
                    accountId = target?.candidate?.accountId,
                    collectionUrl = target?.candidate?.collectionUrl,
                    remoteAddressBookId = target?.id,
                    remoteAddressBookName = target?.displayName,
                    writable = target?.writable ?: bidirectional.value,
                    preferred = target?.preferred ?: false,
                    enabled = true,
                )
            }
        }
    }
}
/**
 * Plain Text wrapper kept as a RowScope extension, so it can only be placed inside a Row.
 */
@Composable
private fun RowScope.linkLabel(label: String) {
    Text(label)
}
