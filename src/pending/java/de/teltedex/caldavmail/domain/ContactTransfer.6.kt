package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

private const val SIM_LAND_LINE = "SIM Festnetz"

private const val SIM_MOBILE = "SIM Mobil"

fun VCardDocument.simTransferCard(): VCardDocument? {
    // Any property outside the SIM format, a non-empty structured N, or a TEL already tagged with
    // a SIM type makes the whole document unexportable.
    val unsupported = cards.flatMap { card ->
        card.properties.filter {
            it.name !in SimFormat.SUPPORTED_PROPERTIES ||
                it.name == "N" && it.value.lineSequence().any(String::isNotEmpty) ||
                it.name == "TEL" && it.parameters.any { parameter ->
                    parameter.key == "TYPE" && (SIM_LAND_LINE in parameter.value.split(',') || SIM_MOBILE in parameter.value.split(','))
                }
        }
    }
    if (unsupported.isNotEmpty()) return null

    val exported = cards.map { card ->
        val name = card.properties.firstOrNull { it.name == "FN" }
            ?.value?.cleanVCard()?.takeIf(String::isNotBlank)
            ?: return null
        val numbers = card.properties.filter { it.name == "TEL" }
        // Each card needs at least one number, and every number must contain a digit after
        // cleaning.
        if (numbers.isEmpty() ||
            numbers.any { it.value.cleanVCard().none(Char::isDigit) }
        ) {
            return null
        }

        VCardDocument(
            listOf(
                VCardRecord(
                    listOf(
                        VCardProperty.unstructured("FN", name),
                        VCardProperty.unstructured(
                            "N",
                            value = VCardProperty.structured("", "", name, "", ""),
                        ),
                        *numbers.toTypedArray(),
                    ),
                ),
            ),
        )
    }
    if (exported.isEmpty()) return null
    val merged = VCardDocument(buildList { exported.forEach { addAll(it.cards) } })
    // The merged text must fit in at most 250 lines, or nothing is returned.
    return merged.takeIf { merged.toText().lines().size <= 250 }
}

suspend fun transferBetweenDeviceBooks(
    device: DeviceAddressBook,
    contacts: List<DeviceAddressContact>,
    target: DeviceContactSource,
    move: Boolean,
): ContactTransferResult {
    // Duplicates by lookup key are dropped so a contact is transferred once.
    val requested = contacts.distinctBy(DeviceAddressContact::lookupKey)
    if (requested.isEmpty()) return ContactTransferResult(0, 0, 0)
    require(
        requested.all {
            // Each contact must come from exactly one source, and that source must differ from the
            // target.
            it.sources.singleOrNull()?.key?.let { key -> key != target.key } == true
        },
    )
    device.checkTransferDestination(target)

    var completed = 0
    var removeUnconfirmed = 0
    for (contact in requested) {
        try {
            if (move) {
                if (!canMoveFromDevice(contact)) continue
                val snapshot = device.prepareContactMove(contact) ?: continue
                val expectedFields =
                    snapshot.card.deviceTransferFields(target.isSim) ?: continue
                val moveCard = if (target.isSim) {
                    snapshot.card.simTransferCard() ?: continue
                } else {
                    snapshot.card
                }
                if (!device.saveAndVerifyContact(target, moveCard, expectedFields)) continue
                // Source removal runs only after the target save is verified, so a failed save
                // never loses the contact; a removal that cannot be confirmed is counted
                // separately, not as completed.
                if (removeConfirmedTransferSource {
                        device.removeTransferredContact(contact, snapshot)
                    }
                ) {
                    completed++
                } else {
                    removeUnconfirmed++
                }
            } else {
                val original = device.linkedCard(contact)
                val copyCard = if (target.isSim) {
                    original.simTransferCard() ?: continue
                } else {
                    original
                }
                val expectedFields = copyCard.deviceTransferFields(target.isSim) ?: continue
                if (device.saveAndVerifyContact(target, copyCard, expectedFields)) completed++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed contact is counted as failed in the result.
        }
    }
    return ContactTransferResult(
        transferred = completed,
        failed = requested.size - completed - removeUnconfirmed,
        copiedWithMetadata = 0,
        removeUnconfirmed = removeUnconfirmed,
    )
}
