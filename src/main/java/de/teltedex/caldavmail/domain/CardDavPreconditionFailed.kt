package de.teltedex.caldavmail.domain

/**
 * Thrown when a contact write is rejected because its precondition failed:
 * the contact was modified on the server since it was loaded.
 *
 * @param cause Optional underlying failure.
 */
class CardDavPreconditionFailed(cause: Throwable? = null) : Exception(
    "CardDAV-Konflikt: Der Kontakt wurde inzwischen geändert. Bitte aktualisieren.",
    cause,
)
