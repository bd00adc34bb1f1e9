package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.readDeviceContactSources

/**
 * These helpers wrap MutableState.value. A write through them triggers recomposition of
 * composables that read the same state.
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

internal suspend fun sync(cloud: MorgaCloudController, target: BookSelection, i18n: MorgaI18n) {
    // Refuse to sync when the signed-in account is not the one the address book belongs to.
    check(cloud.loadSavedSession()?.userId == target.repository.scope) {
        // This lambda runs only when the check fails, and check then throws an
        // IllegalStateException carrying the localized text. A missing saved session gives a null
        // userId, which fails unless the scope is also null.
        i18n.text("contacts.exchange_account_changed")
    }
    val api = target.repository
    val localApi = defaultAddressBookRepository()
    // The target's repository is always paired with a newly obtained default local repository, so
    // each sync runs against the current local store.
    cloud.synchronizeAddressBooks(api, localApi)
}

internal fun message(i18n: MorgaI18n, failure: Exception): String {
    return contactSyncError(failure, i18n)
}

internal suspend fun readSources(deviceAddressBook: DeviceAddressBook?, deviceSources: MutableState<DeviceContactSources?>, requestPermission: Boolean = false) {
    // Clearing the state first means readers see null while the new read runs, rather than sources
    // left over from before a permission change.
    writeDeviceSources(deviceSources, null)
    if (requestPermission) {
        // With no device address book the safe call skips the permission request, and the read
        // below still runs.
        deviceAddressBook?.requestPermission()
    }
    // The fresh result replaces the null set above. requestPermission defaults to false, so the
    // user is prompted only when a caller asks for it.
    writeDeviceSources(deviceSources, readDeviceContactSources(deviceAddressBook))
}
