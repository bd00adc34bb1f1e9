package de.teltedex.caldavmail.domain

data class AndroidPublicationSnapshot(
    val records: Map<String, CollectionRecord>,
    val contacts: Map<String, AddressBookContact>,
) {
    // A published row may be removed once its record is deleted without a conflict,
    // and Android either deleted it too or left it unchanged since the baseline.
    fun canRemovePublishedRow(
        id: String?,
        androidDeleted: Boolean,
        androidDirty: Boolean,
        baseline: PublishedContact?,
        current: PublishedContact?,
    ): Boolean {
        // A null or unknown id yields false, so only rows with a known record qualify.
        val record = records[id] ?: return false
        // Rows whose record is live or in conflict are never removed.
        if (!record.deleted || record.conflict != null) return false
        // Without an Android delete, the row must be clean and keep the baseline revision; a
        // missing baseline blocks removal.
        return androidDeleted || (
            !androidDirty &&
            baseline != null &&
            current?.revision == baseline.revision
        )
    }
}
