package de.teltedex.caldavmail.domain

fun VCardDocument.linkedSourceMatchKeys(sim: Boolean): Set<String> {
    val base = contactMatchKeys()
    if (!sim) return base
    val number = linkedDeviceFields(sim = true)?.get("TEL")?.singleOrNull() ?: return base
    return base + CollectionFields.encode("sim-phone", number)
}

internal suspend fun DeviceAddressBook.saveAndVerifyContact(
    source: DeviceContactSource,
    contact: VCardDocument,
    sourceFields: Map<String, List<String>>,
    verifyAndroidVCard: Boolean = false,
): Boolean {
    if (source.isSim && !isLinkedSourceAvailable(source)) return false
    val saved = createTransferContact(source, contact)
        ?.transferReadbackFields(source.isSim, verifyAndroidVCard)
    return sourceFields.matchesLinkedDeviceReadback(saved) &&
        (!source.isSim || isLinkedSourceAvailable(source))
}

internal fun VCardDocument.transferReadbackFields(
    sim: Boolean,
    androidCopy: Boolean,
): Map<String, List<String>>? =
    if (androidCopy) linkedDeviceFields()
    else deviceTransferFields(sim)

internal suspend fun DeviceAddressBook.checkTransferDestination(
    source: DeviceContactSource,
) {
    require(source.canCreate)
    check(requestTransferWritePermission()) { "contacts.android_permission" }
    check(writableSources().any {
        it.key == source.key && it.canCreate && it.isSim == source.isSim
    }) { "contacts.source_unavailable" }
}

suspend fun importDeviceVCardFile(
    device: DeviceAddressBook,
    target: DeviceContactSource,
    cards: List<VCardDocument>,
): DeviceVCardImportResult {
    device.checkTransferDestination(target)
    val existing = device.linkedSourceContacts(target).map { device.linkedCard(it) }.toMutableList()
    var imported = 0
    var duplicate = 0
    cards.forEach { source_contact ->
        val contact = if (target.isSim) source_contact.simTransferCard() else source_contact.linkedAndroidTransferCard()
        if (contact == null) return@forEach
        val contactFields = contact.linkedDeviceExportFields(target.isSim) ?: return@forEach
        val duplicateExists = existing.any { device ->
            contactFields.matchesLinkedDeviceReadback(device.linkedDeviceFields(target.isSim))
        }
        if (duplicateExists) {
            duplicate++
        } else {
            if (existing.any { it.uid == source_contact.uid }) return@forEach
            if (device.saveAndVerifyContact(
                    target,
                    contact,
                    contactFields,
                    verifyAndroidVCard = !target.isSim,
                )
            ) {
                existing.add(contact)
                imported++
            }
        }
    }
    // Everything neither imported nor recognised as a duplicate counts as skipped.
    return DeviceVCardImportResult(imported, duplicate, cards.size - imported - duplicate)
}
