package de.teltedex.caldavmail.domain

/** Action of a [MailBatchRequest]; the names match the IMAP service's batch actions. */
enum class MailBatchAction { MOVE, COPY, DELETE }
