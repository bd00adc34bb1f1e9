package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal suspend fun finishContactTransfer(
    repository: AddressBookRepository,
    source: AddressBook,
    completed: Set<String>,
    requested: Int,
    copiedRemovalUnconfirmed: Int,
    move: Boolean,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit
): ContactTransferResult {
    // Contacts whose copy succeeded but whose copied removal is unconfirmed count apart, not as
    // failures.
    val failed = requested - completed.size - copiedRemovalUnconfirmed
    // A copy, or a move where nothing completed, skips the source sync and removal check entirely.
    if (!move || completed.isEmpty()) {
        return ContactTransferResult(
            copied = completed.size,
            failed = failed,
            sourceRemovalIncomplete = 0,
            copiedRemovalUnconfirmed = copiedRemovalUnconfirmed
        )
    }
    try {
        synchronize(repository, source)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed sync does not stop the removals from being confirmed below.
    }
    // For a move, only removals the repository confirms count as copied; the rest become
    // sourceRemovalIncomplete.
    val removed = repository.confirmedTransferRemovals(source.id, completed)
    return ContactTransferResult(
        copied = removed,
        failed = failed,
        sourceRemovalIncomplete = completed.size - removed,
        copiedRemovalUnconfirmed = copiedRemovalUnconfirmed
    )
}

private fun values(parts: List<String>, index: Int): List<String> =
    VCardDocument.decodeTextList(parts.getOrElse(index) { "" }).filter(String::isNotBlank)

private fun hasAnyPart(parts: List<String>, vararg indexes: Int): Boolean =
    indexes.any { index -> parts.getOrNull(index)?.isNotBlank() == true }

private fun comparable(
    projection: VCardProperty,
    expectedParameters: DeviceTransferParameters,
    fieldCount: Int,
    field: VCardProperty
): List<String>? {
    if (
        field.name != projection.name ||
        deviceTransferParameters(field) != expectedParameters
    ) {
        return null
    }
    val parts = VCardDocument.splitComponents(field.value)
    // Any non-blank component beyond fieldCount makes the field not comparable, so extra data is
    // never dropped silently.
    if (parts.drop(fieldCount).any(String::isNotBlank)) return null
    // Pads missing components with blanks, e.g. two parts with fieldCount 5 gives two values plus
    // three empty strings.
    return List(fieldCount) { index -> parts.getOrElse(index) { "" } }
}

internal suspend fun conflictedEntries(
    linkedEntries: Map<String, de.teltedex.caldavmail.domain.ContactSourceLink>,
    targetRepository: AddressBookRepository,
    target: AddressBook,
    mappedContactIds: Map<String, String>
): Set<String> {
    if (linkedEntries.isEmpty()) return emptySet()
    return targetRepository.conflictedSourceMappings(target.id)
        .groupBy { it.linkId }
        .let { conflicts ->
            linkedEntries.filter { (lookupKey, link) ->
                conflicts[link.id].orEmpty().any { conflict ->
                    conflict.sourceContactKey == sourceContactKey(link, lookupKey) ||
                        conflict.contactId == mappedContactIds[lookupKey]
                }
            }.keys
        }
}
