/*
 * Wraps a draft conflict; its message becomes the cause's toString() text.
 */
package de.teltedex.caldavmail.domain

class MailDraftConflictException(cause: Throwable) : Exception(cause)
