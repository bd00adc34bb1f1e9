package de.teltedex.caldavmail.domain

/**
 * Result of an explicit contact-source import or transport action.
 */
internal enum class SourceContactImport {
    IMPORTED,
    MATCHED,
    UPDATED,
    EXPORTED,
    CREATED,
    CREATION_UNCONFIRMED,
    UNCHANGED,
    CONFLICT,
    SKIPPED,
}
