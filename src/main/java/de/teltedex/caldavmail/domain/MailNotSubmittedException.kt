/*
 * Exception that wraps the cause and reports that SMTP submission has not started.
 */
package de.teltedex.caldavmail.domain

class MailNotSubmittedException(cause: Throwable) : Exception("SMTP submission has not started", cause)
