/*
 * Keeps original-source bindings in line with records for scopes marked as authoritative.
 * withAuthoritativeOriginalSources replaces every binding of the given scopes, adds those scopes
 * to the authoritative set, and then validates the snapshot. The validation checks that each live
 * record with an original in an authoritative scope has a binding whose document equals the
 * record's.
 */
package de.teltedex.caldavmail.domain

/**
 * Every live original record in an authoritative scope must have a matching
 * source binding, looked up by source and document id.
 */
fun CalendarEventStoreSnapshot.validateOriginalSourceScopes() {
    require(
        authoritativeOriginalSourceScopes.size <= 100_000 &&
            authoritativeOriginalSourceScopes.all {
                it.isNotBlank() && it.length <= 4096
            },
    )
    // With no authoritative scopes, no record is checked.
    if (authoritativeOriginalSourceScopes.isEmpty()) return
    // If two bindings share a source and document id, associateBy keeps the last one.
    val byDocument = originalSources.associateBy { it.sourceId to it.document.id }
    records.forEach { record ->
        if (
            !record.deleted &&
            record.original != null &&
            record.sourceId in authoritativeOriginalSourceScopes &&
            byDocument[record.sourceId to record.original.document.id]?.document !=
            record.original.document
        ) {
            /**
             * This is reached when the binding is missing, or when its document has the same id
             * but differs from the record's.
             */
            throw IllegalArgumentException(
                "Ein lebender Originaltermin fehlt im verbindlichen Quellenindex.",
            )
        }
    }
}

fun CalendarEventStoreSnapshot.withAuthoritativeOriginalSources(
    scopes: Set<String>,
    bindings: List<CalendarOriginalSource>,
): CalendarEventStoreSnapshot {
    require(scopes.isNotEmpty() && bindings.all { it.sourceId in scopes })
    require(bindings.distinctBy { it.sourceId to it.document.id }.size == bindings.size)
    // All old bindings of these scopes are dropped, not merged. Scopes are only ever added to the
    // authoritative set.
    return copy(
        originalSources = originalSources.filterNot { it.sourceId in scopes } + bindings,
        authoritativeOriginalSourceScopes = authoritativeOriginalSourceScopes + scopes,
    ).also { it.validateOriginalSourceScopes() }
}
