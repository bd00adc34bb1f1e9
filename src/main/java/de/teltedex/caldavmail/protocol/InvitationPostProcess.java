/*
 * Three post-processing choices: keep in inbox, move to trash, or move to a folder.
 */
package de.teltedex.caldavmail.protocol;

public enum InvitationPostProcess {
    KEEP_IN_INBOX,
    MOVE_TO_TRASH,
    MOVE_TO_FOLDER
}
