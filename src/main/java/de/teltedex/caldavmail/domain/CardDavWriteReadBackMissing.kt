package de.teltedex.caldavmail.domain

/**
 * Thrown when a contact save was confirmed but the new contact could not yet be
 * matched unambiguously.
 */
class CardDavWriteReadBackMissing(cause: Throwable? = null) : Exception(
    "CardDAV hat die Speicherung bestätigt. Der neue Kontakt konnte noch nicht eindeutig zugeordnet werden.",
    cause,
)
