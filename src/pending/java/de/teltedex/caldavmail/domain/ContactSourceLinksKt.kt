package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

/**
 * Imports every linked writable device source of [device] into [repository].
 * Sources already mirrored to a hidden DAV target are skipped. With [localOnly],
 * links that need the cloud are skipped as well. Returns the failures that were
 * neither cancellations, unavailable sources nor missing permissions.
 */
suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook?,
    repository: AddressBookRepository,
    isCurrentAccount: suspend () -> Boolean,
    localOnly: Boolean,
    synchronizeReservations: suspend () -> Unit,
): List<Exception> {
    if (device == null || !device.hasLinkedReadPermission()) return emptyList()
    if (!isCurrentAccount()) return emptyList()
    val deviceKey = device.linkDeviceKey() ?: return emptyList()
    val links = repository.contactSourceLinksForDevice(deviceKey)
    if (links.isEmpty()) return emptyList()
    val sources = device.writableSources()
        .filter { it.canLink }
        .associateBy { it.linkKey(deviceKey) }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    val redundant: Set<String> = if (hidden.isEmpty()) {
        emptySet()
    } else {
        val account = defaultMorgaCloudSessionStore().load()?.userId?.let { defaultAddressBookRepository(it) }
        val repositories = listOfNotNull(repository, defaultAddressBookRepository(), account).distinct()
        device.contactMirrors(
            sources.values.filter { hidden.containsKey(it.linkKey(deviceKey)) },
            repositories,
            hidden,
        )
            .filter { it.hiddenTarget(hidden) != null }
            .mapTo(HashSet()) { it.key }
    }
    val failures = ArrayList<Exception>()
    for (link in links) {
        if (link.sourceKey in redundant) continue
        if (localOnly && repository.contactSourceNeedsCloud(link)) continue
        val source = sources[link.sourceKey] ?: continue
        try {
            importContactSource(
                device,
                source,
                repository,
                link,
                false,
                isCurrentAccount,
                synchronizeReservations,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: ContactSourceUnavailable) {
            // The source disappeared from the device; nothing to import.
        } catch (_: SecurityException) {
            // Contact permissions were revoked; skip this source.
        } catch (e: Exception) {
            failures += e
        }
    }
    return failures
}
