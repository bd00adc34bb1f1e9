/*
 * Choices for what happens to an invitation mail once it has been processed.
 */
package de.teltedex.caldavmail.domain

enum class ProcessedInvitationDestination { KEEP_IN_INBOX, MOVE_TO_TRASH, MOVE_TO_FOLDER }
