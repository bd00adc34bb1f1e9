package de.teltedex.caldavmail.domain

/**
 * Raised when the prepared mail cannot be read before SMTP submission.
 */
class PreparedMailUnreadableException(cause: Throwable) :
    Exception("Prepared mail could not be read before SMTP", cause)
